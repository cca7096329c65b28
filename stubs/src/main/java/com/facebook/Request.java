/*
 * Stand-in for the Facebook Android SDK 3 Request: the "me" request answers, without network, a
 * GraphUser for the stand-in session's user, on the main thread.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	private final GraphUserCallback callback;

	private Request(GraphUserCallback callback) {
		this.callback = callback;
	}

	/**
	 * The session is dropped here; the SDK sends the request with that session's access token.
	 */
	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(new GraphUser() {
					@Override
					public String getName() {
						return Session.USER_ID;
					}
				}, new Response());
			}
		});
	}

	public interface GraphUserCallback {
		public void onCompleted(GraphUser user, Response response);
	}
}

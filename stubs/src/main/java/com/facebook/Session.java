/*
 * Stand-in for the Facebook Android SDK 3 Session: opening needs no network and no login UI; an
 * opened session carries the access token "fbstub:" + USER_ID, which the backend stand-in
 * accepts. Status callbacks are called at once, on the calling thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

	/** The Facebook user every stand-in session logs in as. */
	public static final String USER_ID = "facebookuser";

	private static Session activeSession;

	private String applicationId;
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private List<String> permissions = Collections.emptyList();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	/**
	 * The context is ignored, so the application id stays null unless set through Builder; the SDK
	 * reads it from the app's manifest metadata.
	 */
	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Makes a new session the active one and opens it, calling the callback.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		// allowLoginUI is ignored and the session always opens; the SDK, without login UI, opens
		// only from a cached token and otherwise returns null.
		Session session = new Session(activity);
		setActiveSession(session);
		session.addCallback(callback);
		session.open();
		return session;
	}

	public void openForRead(OpenRequest openRequest) {
		permissions = openRequest.permissions;
		addCallback(openRequest.callback);
		open();
	}

	void open() {
		// The token is made up here, with no login step; the SDK gets it from the Facebook login
		// flow, which can also end in CLOSED_LOGIN_FAILED.
		accessToken = "fbstub:" + USER_ID;
		setState(SessionState.OPENED);
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		setState(SessionState.CLOSED);
	}

	private void setState(SessionState newState) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, state, null);
		}
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private final Session session;

		public Builder(Context context) {
			session = new Session(context);
		}

		public Builder setApplicationId(String applicationId) {
			session.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return session;
		}
	}

	public static class OpenRequest {
		private List<String> permissions = Collections.emptyList();
		private StatusCallback callback;

		public OpenRequest(Fragment fragment) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}

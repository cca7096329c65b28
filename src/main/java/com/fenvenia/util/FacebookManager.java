/*
 * Wraps the Facebook SDK Session API. getAccessToken reuses or builds the active session, opens it
 * for read with the given permissions when needed, and reports either the token or a cancellation
 * to a FacebookTokenListener. getFbToken opens the active session and then fetches the current
 * user to greet them with a toast.
 */
package com.fenvenia.util;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.List;

public class FacebookManager {
	static final String TAG = FacebookManager.class.getSimpleName();

	public static void getAccessToken(final Fragment fragment, final String facebookAppId, List<String> permissions, final FacebookTokenListener listener) {
		Session session = Session.getActiveSession();
		// A missing or closed active session is replaced by a new one bound to the fragment's
		// activity and the given app id, and it is registered as active so that later calls reuse
		// it.
		if (session == null || session.getState().isClosed()) {
			Session tmpSession = new Session.Builder(fragment.getActivity()).setApplicationId(facebookAppId).build();
			Session.setActiveSession(tmpSession);
			session = tmpSession;
		}

		if (!session.isOpened()) {
			Session.OpenRequest openRequest = new Session.OpenRequest(fragment);

			// The callback can run for several state changes. Only an opened session yields a
			// token, and only the CLOSED or CLOSED_LOGIN_FAILED states trigger onCancel; any other
			// state notifies the listener of nothing.
			openRequest.setPermissions(permissions).setCallback(new Session.StatusCallback() {

				@Override
				public void call(Session session, SessionState state, Exception exception) {

					Log.d(TAG,
							"call state: " + state.name() + " ,exception: "
									+ (exception == null ? "null" : exception) + " permissions: " + session.getPermissions());

					if (session.isOpened()) { // facebook authentication succeeded
						Log.d(TAG, "fb token received");
						listener.onAccessTokenReceived(session.getAccessToken());
					} else if (state.name().equals(SessionState.CLOSED.name()) || state.name().equals(SessionState.CLOSED_LOGIN_FAILED.name())) {
						// facebook authentication failed or was revoked
						Log.d(TAG, "cancel FB");
						listener.onCancel();
					}
				}
			});
			session.openForRead(openRequest);

		} else {
			// An already opened session hands over its token at once, before this method returns.
			Log.d(TAG, "fb token received");
			listener.onAccessTokenReceived(session.getAccessToken());
		}
	}

	public static void getFbToken(Activity context) {
		Session.openActiveSession(context, true, new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				Log.d(TAG, "call appId: " + session.getApplicationId() + " state: " + session.getState()
						+ " exception: " + exception);
				if (session.isOpened()) {
					Log.d(TAG, "session.isOpened()");
					Request.newMeRequest(session, new Request.GraphUserCallback() {

						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (user != null) {
								Utils.showMessage("Hello " + user.getName() + "!");
							}
						}

					}).executeAsync();
				}

			}
		});
	}

	public interface FacebookTokenListener {
		public void onAccessTokenReceived(String token);

		public void onCancel();
	}

}

/*
 * Stand-in for the Facebook Android SDK 3 LoginButton: a click opens a new active Session (or
 * closes the open one) and the session status callback set here hears of it while the button is
 * attached to a window.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {

	private List<String> readPermissions;
	private Session.StatusCallback statusCallback;

	public LoginButton(Context context, AttributeSet attrs) {
		// The label never changes here, while the SDK's button switches its text between log in
		// and log out.
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {
					// Closes at once; the SDK's button first asks in a dialog whether to log out.
					session.closeAndClearTokenInformation();
				} else {
					Session.OpenRequest request = new Session.OpenRequest(null).setPermissions(readPermissions).setCallback(statusCallback);
					session = new Session(getContext());
					Session.setActiveSession(session);
					session.openForRead(request);
				}
			}
		});
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}

	public void setSessionStatusCallback(Session.StatusCallback callback) {
		statusCallback = callback;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(statusCallback);
		}
	}
}

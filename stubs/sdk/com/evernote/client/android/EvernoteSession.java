// Stand-in for the Evernote Android SDK 1.x (com.evernote): sign-in succeeds at once through
// EvernoteOAuthActivity, which answers request code 14390 with RESULT_OK.
package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class EvernoteSession {

	public enum EvernoteService { PRODUCTION }

	public static final int REQUEST_CODE_OAUTH = 14390;
	private static EvernoteSession instance;

	boolean loggedIn;

	public static synchronized EvernoteSession getInstance(Context context, String consumerKey,
			String consumerSecret, EvernoteService service) {
		if (instance == null)
			instance = new EvernoteSession();
		return instance;
	}

	static synchronized EvernoteSession getInstance() {
		return instance;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	/** Starts the sign-in screen; its result reaches the calling activity's onActivityResult. */
	public void authenticate(Context context) {
		((Activity) context).startActivityForResult(new Intent(context, EvernoteOAuthActivity.class),
				REQUEST_CODE_OAUTH);
	}

	public ClientFactory getClientFactory() {
		return new ClientFactory();
	}
}

// Stand-in for the Evernote Android SDK 1.x (com.evernote): the sign-in screen, which signs in at once.
package com.evernote.client.android;

import android.app.Activity;
import android.os.Bundle;

public class EvernoteOAuthActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EvernoteSession session = EvernoteSession.getInstance();
		if (session != null) {
			session.loggedIn = true;
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}

// Stand-in for the Microsoft Live SDK for Android (com.microsoft.live). Sign-in succeeds at once: initialize
// reports CONNECTED once this process has signed in, and login signs in.
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;

public class LiveAuthClient {

	private static boolean signedIn;

	public LiveAuthClient(Context context, String clientId) {
	}

	public void initialize(Iterable<String> scopes, LiveAuthListener listener) {
		if (signedIn)
			listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(), null);
		else
			listener.onAuthComplete(LiveStatus.UNKNOWN, null, null);
	}

	public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
		signedIn = true;
		listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(), null);
	}
}

// Stand-in for the Facebook Android SDK v4 (com.facebook). No events are sent anywhere.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

	public static void activateApp(Context context) {
	}
}

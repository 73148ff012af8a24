// Stand-in for the Facebook Android SDK v4 (com.facebook). Sign-in succeeds at once: the token
// holds the asked permissions, and the registered callback hears of it on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {

	private static LoginManager instance;

	private FacebookCallback<LoginResult> callback;

	public static synchronized LoginManager getInstance() {
		if (instance == null)
			instance = new LoginManager();
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		Set<String> granted = new HashSet<String>(permissions);
		AccessToken current = AccessToken.getCurrentAccessToken();
		if (current != null)
			granted.addAll(current.getPermissions());
		final AccessToken token = new AccessToken(granted);
		AccessToken.setCurrentAccessToken(token);
		final FacebookCallback<LoginResult> registered = callback;
		if (registered != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					registered.onSuccess(new LoginResult(token));
				}
			});
		}
	}
}

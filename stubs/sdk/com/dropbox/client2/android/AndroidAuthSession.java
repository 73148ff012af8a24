// Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2): sign-in succeeds at once, no auth screen.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession implements Session {

	private AccessTokenPair accessTokenPair;
	private boolean authenticated;

	/**
	 * The app key pair and access type are ignored.
	 */
	public AndroidAuthSession(AppKeyPair appKeyPair, Session.AccessType type) {
	}

	@Override
	public boolean isLinked() {
		return accessTokenPair != null;
	}

	/** The user signs in at once. */
	public void startAuthentication(Context context) {
		authenticated = true;
	}

	public boolean authenticationSuccessful() {
		return authenticated;
	}

	public void finishAuthentication() throws IllegalStateException {
		if (!authenticated)
			throw new IllegalStateException("no authentication to finish");
		// Both tokens are random UUIDs, not ones from a sign-in.
		accessTokenPair = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
	}

	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}

	public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
		this.accessTokenPair = accessTokenPair;
	}

	public void unlink() {
		accessTokenPair = null;
		authenticated = false;
	}
}

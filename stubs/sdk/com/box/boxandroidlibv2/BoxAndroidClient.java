// Stand-in for the Box Android SDK v2 (com.box.boxandroidlibv2 / com.box.boxjavalibv2).
package com.box.boxandroidlibv2;

import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.resourcemanagers.BoxFilesManager;

public class BoxAndroidClient {

	private BoxAndroidOAuthData authData;

	/**
	 * All four arguments are ignored.
	 */
	public BoxAndroidClient(String clientId, String clientSecret, Object resourceHub, Object parser) {
	}

	public void authenticate(BoxAndroidOAuthData authData) {
		this.authData = authData;
	}

	public boolean isAuthenticated() {
		return authData != null;
	}

	public BoxAndroidOAuthData getAuthData() throws AuthFatalFailureException {
		if (authData == null)
			throw new AuthFatalFailureException();
		return authData;
	}

	public BoxFilesManager getFilesManager() {
		return new BoxFilesManager();
	}

	/**
	 * Always null, where the SDK client returns its JSON parser.
	 */
	public Object getJSONParser() {
		return null;
	}
}

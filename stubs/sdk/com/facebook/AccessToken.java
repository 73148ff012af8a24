// Stand-in for the Facebook Android SDK v4 (com.facebook).
package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

	private static AccessToken currentAccessToken;

	private final Set<String> permissions;

	public AccessToken(Set<String> permissions) {
		this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
	}

	public static AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}

	/**
	 * Keeps the token in memory only; Facebook's SDK also saves it.
	 */
	public static void setCurrentAccessToken(AccessToken accessToken) {
		currentAccessToken = accessToken;
	}

	public Set<String> getPermissions() {
		return permissions;
	}
}

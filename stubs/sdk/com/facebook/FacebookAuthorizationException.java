// Stand-in for the Facebook Android SDK v4 (com.facebook).
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

	public FacebookAuthorizationException(String message) {
		super(message);
	}
}

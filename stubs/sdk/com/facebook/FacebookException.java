// Stand-in for the Facebook Android SDK v4 (com.facebook).
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}

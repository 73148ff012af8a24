// Stand-in for the Microsoft Live SDK for Android (com.microsoft.live).
package com.microsoft.live;

public class LiveAuthException extends RuntimeException {

	public LiveAuthException(String message) {
		super(message);
	}
}

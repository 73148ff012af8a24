// Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2).
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

	public DropboxException(String message) {
		super(message);
	}
}

// Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2).
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {

	public DropboxUnlinkedException() {
		super("session is not linked");
	}
}

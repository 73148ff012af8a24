// Stand-in for the Evernote Android SDK 1.x (com.evernote): a resource body read from a file.
package com.evernote.client.conn.mobile;

import java.io.File;

public class FileData {

	private final byte[] bodyHash;
	private final File file;

	public FileData(byte[] bodyHash, File file) {
		this.bodyHash = bodyHash;
		this.file = file;
	}

	public byte[] getBodyHash() {
		return bodyHash;
	}

	public File getFile() {
		return file;
	}
}

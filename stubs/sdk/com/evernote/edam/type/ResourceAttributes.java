// Stand-in for the Evernote Android SDK 1.x (com.evernote).
package com.evernote.edam.type;

public class ResourceAttributes {

	private String fileName;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
}

// Stand-in for the Evernote Android SDK 1.x (com.evernote).
package com.evernote.edam.type;

import com.evernote.client.conn.mobile.FileData;

/**
 * Keeps only data, mime and attributes, while Evernote's Resource has more fields.
 */
public class Resource {

	private FileData data;
	private String mime;
	private ResourceAttributes attributes;

	public void setData(FileData data) {
		this.data = data;
	}

	public FileData getData() {
		return data;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	public String getMime() {
		return mime;
	}

	public void setAttributes(ResourceAttributes attributes) {
		this.attributes = attributes;
	}

	public ResourceAttributes getAttributes() {
		return attributes;
	}
}

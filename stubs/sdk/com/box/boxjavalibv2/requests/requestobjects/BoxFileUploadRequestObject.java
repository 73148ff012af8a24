// Stand-in for the Box Android SDK v2 (com.box.boxandroidlibv2 / com.box.boxjavalibv2).
package com.box.boxjavalibv2.requests.requestobjects;

import java.io.File;

public class BoxFileUploadRequestObject {

	public final String parentId;
	public final String name;
	public final File file;

	private BoxFileUploadRequestObject(String parentId, String name, File file) {
		this.parentId = parentId;
		this.name = name;
		this.file = file;
	}

	/**
	 * The parser is ignored; only the three values are kept.
	 */
	public static BoxFileUploadRequestObject uploadFileRequestObject(String parentId, String name, File file,
			Object parser) {
		return new BoxFileUploadRequestObject(parentId, name, file);
	}
}

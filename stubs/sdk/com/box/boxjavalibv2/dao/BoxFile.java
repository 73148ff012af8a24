// Stand-in for the Box Android SDK v2 (com.box.boxandroidlibv2 / com.box.boxjavalibv2).
package com.box.boxjavalibv2.dao;

public class BoxFile {

	public String getType() {
		return "file";
	}
}

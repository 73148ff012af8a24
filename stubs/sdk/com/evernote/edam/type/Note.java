// Stand-in for the Evernote Android SDK 1.x (com.evernote).
package com.evernote.edam.type;

import java.util.ArrayList;
import java.util.List;

public class Note {

	private String title;
	private String content;
	/**
	 * Never null here, unlike Evernote's Note, whose list stays null until set.
	 */
	private final List<Resource> resources = new ArrayList<Resource>();

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void addToResources(Resource resource) {
		resources.add(resource);
	}

	public List<Resource> getResources() {
		return resources;
	}
}

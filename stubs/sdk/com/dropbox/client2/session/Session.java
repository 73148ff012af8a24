// Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2).
package com.dropbox.client2.session;

public interface Session {

	enum AccessType { DROPBOX }

	boolean isLinked();
}

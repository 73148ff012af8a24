// Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2): no Dropbox server is reached. putFile stores
// the bytes in the "dropbox" folder under the system property cloud.dir (default <java.io.tmpdir>/cloud).
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DropboxAPI<SESS_T extends Session> {

	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	/**
	 * Stores length bytes of is under path (relative to the account root) and returns the new entry.
	 */
	public Entry putFile(String path, InputStream is, long length, String parentRev, Object listener)
			throws DropboxException {
		if (!session.isLinked())
			throw new DropboxUnlinkedException();
		File dir = new File(System.getProperty("cloud.dir",
				new File(System.getProperty("java.io.tmpdir"), "cloud").getPath()), "dropbox");
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				long left = length;
				int n;
				while (left > 0 && (n = is.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
					out.write(buf, 0, n);
					left -= n;
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new DropboxException(e.getMessage());
		}
		Entry entry = new Entry();
		entry.rev = Long.toHexString(file.lastModified()) + Long.toHexString(file.length());
		return entry;
	}

	public static class Entry {
		public String rev;
	}
}

// Stand-in for the Evernote Android SDK 1.x (com.evernote): no Evernote server is reached. createNote stores
// each resource's file in the "evernote" folder under the system property cloud.dir (default
// <java.io.tmpdir>/cloud) on a background thread, then reports on the main thread.
package com.evernote.client.android;

import android.os.Handler;
import android.os.Looper;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AsyncNoteStoreClient {

	public void createNote(final Note note, final OnClientCallback<Note> callback) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File dir = new File(System.getProperty("cloud.dir",
							new File(System.getProperty("java.io.tmpdir"), "cloud").getPath()), "evernote");
					dir.mkdirs();
					for (Resource resource : note.getResources()) {
						InputStream in = new FileInputStream(resource.getData().getFile());
						OutputStream out = new FileOutputStream(new File(dir, resource.getAttributes().getFileName()));
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) > 0)
							out.write(buf, 0, n);
						out.close();
						in.close();
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onSuccess(note);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onException(e);
						}
					});
				}
			}
		}).start();
	}
}

// Stand-in for the Evernote Android SDK 1.x (com.evernote): no Evernote server is reached. createNote stores
// each resource's file in the "evernote" folder under the system property cloud.dir (default
// <java.io.tmpdir>/cloud) on a background thread, then reports on the main thread.
package com.evernote.client.android;

import android.os.Handler;
import android.os.Looper;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
						Files.copy(resource.getData().getFile().toPath(), new File(dir, resource.getAttributes().getFileName()).toPath(),
								StandardCopyOption.REPLACE_EXISTING);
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

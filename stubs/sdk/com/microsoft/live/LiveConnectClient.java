// Stand-in for the Microsoft Live SDK for Android (com.microsoft.live). No SkyDrive server is reached: uploadAsync
// stores the file in the "skydrive" folder under the system property cloud.dir (default <java.io.tmpdir>/cloud)
// on a background thread, then reports on the main thread.
package com.microsoft.live;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class LiveConnectClient {

	public LiveConnectClient(LiveConnectSession session) {
	}

	/** path names the folder; "me/skydrive" is the root. */
	public LiveOperation uploadAsync(final String path, final String filename, final File file,
			final LiveUploadOperationListener listener) {
		final LiveOperation operation = new LiveOperation();
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File dir = new File(System.getProperty("cloud.dir",
							new File(System.getProperty("java.io.tmpdir"), "cloud").getPath()), "skydrive");
					if (!path.equals("me/skydrive"))
						dir = new File(dir, path);
					dir.mkdirs();
					Files.copy(file.toPath(), new File(dir, filename).toPath(), StandardCopyOption.REPLACE_EXISTING);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onUploadCompleted(operation);
						}
					});
				} catch (final IOException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onUploadFailed(new LiveOperationException(e.getMessage()), operation);
						}
					});
				}
			}
		}).start();
		return operation;
	}
}

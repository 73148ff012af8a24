// Stand-in for the Facebook Android SDK v4 (com.facebook). No Facebook server is reached: share
// stores each photo as a JPEG in the "facebook" folder under the system property cloud.dir (default
// <java.io.tmpdir>/cloud) and reports to the callback.
package com.facebook.share;

import android.graphics.Bitmap;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ShareApi {

	public static void share(SharePhotoContent content, FacebookCallback<Sharer.Result> callback) {
		File dir = new File(System.getProperty("cloud.dir",
				new File(System.getProperty("java.io.tmpdir"), "cloud").getPath()), "facebook");
		dir.mkdirs();
		String postId = Long.toString(System.currentTimeMillis());
		try {
			int i = 0;
			for (SharePhoto photo : content.getPhotos()) {
				FileOutputStream out = new FileOutputStream(new File(dir, postId + "_" + (i++) + ".jpg"));
				try {
					if (photo.getBitmap() == null || !photo.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out))
						throw new IOException("photo not written");
				} finally {
					out.close();
				}
			}
		} catch (IOException e) {
			if (callback != null)
				callback.onError(new FacebookException(e.getMessage()));
			return;
		}
		if (callback != null)
			callback.onSuccess(new Sharer.Result(postId));
	}
}

package com.velbetor.InstantResult2;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric uses this in place of MyData (it takes "Test" + the application's name): the
 * external storage is mounted before MyData makes its folders, as on a device with an SD card.
 */
public class TestMyData extends MyData {

	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		super.onCreate();
	}
}

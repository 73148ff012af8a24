// Stand-in for the Box Android SDK v2 (com.box.boxandroidlibv2 / com.box.boxjavalibv2). The folder picker: it picks the
// folder it starts in at once and returns it in the extra "extraBoxAndroidFile".
package com.box.boxandroidlibv2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;

public class FolderPickerActivity extends Activity {

	private static final String EXTRA_FOLDER_ID = "folderId";

	public static Intent getLaunchIntent(Context context, String folderId, BoxAndroidOAuthData oauth,
			String clientId, String clientSecret) {
		return new Intent(context, FolderPickerActivity.class).putExtra(EXTRA_FOLDER_ID, folderId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("extraBoxAndroidFile", new BoxAndroidFolder(getIntent().getStringExtra(EXTRA_FOLDER_ID)));
		setResult(RESULT_OK, data);
		finish();
	}
}

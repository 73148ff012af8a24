/*
 * Lets the user choose a Box folder for an image whose path comes in the launching intent's
 * "image_path" extra. When the client in my.mBoxAndroidClient is already authenticated, the folder
 * picker opens at once. Otherwise the OAuth activity runs first, and its result builds and
 * authenticates a new client before the picker opens. Both child results come back through
 * onActivityResult, keyed by request code. A missing path, a failed login or a cancelled pick each
 * finish the activity.
 */
package com.velbetor.InstantResult2;

import android.content.Intent;
import android.util.Log;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.activities.FolderPickerActivity;
import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;

public class MyBoxActivity extends KeyEventActivity{

	private static final String TAG="Box";
	private static final String CLIENT_ID = "YOUR_BOX_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";
	private static final String REDIRECT_URL = "https://boxsdk";

	/**
	 * These request codes tell the two child activities apart in onActivityResult, so they must
	 * stay distinct.
	 */
	private final static int AUTH_REQUEST = 1;
	private final static int UPLOAD_REQUEST = 2;

	private String image_path;
	private boolean isDebug = true;

	private boolean isUpload = false;

	@Override
	void myCreateView() {
		Log.e("aaa", "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
		isUpload = false;
		image_path = getIntent().getStringExtra("image_path");
		// Without a path there is nothing to upload, so the activity closes before any login
		// starts.
		if (image_path==null) {
			if (isDebug) Log.e(TAG, "image_path is null.");
			finish();
			return;
		}


		// The null check runs first so isAuthenticated is never called on a client that was never
		// built.
		if (my.mBoxAndroidClient != null && my.mBoxAndroidClient.isAuthenticated()) {
			doUpload();
		} else {
			startAuthentication();
		}

	}

	@Override void myChangeView(boolean isLandscape) { }

	private void startAuthentication() {
		if (isDebug) Log.e(TAG, "start authentication");
		Intent intent = OAuthActivity.createOAuthActivityIntent(this, CLIENT_ID, CLIENT_SECRET, false, REDIRECT_URL);
		startActivityForResult(intent, AUTH_REQUEST);
	}
	private void doUpload(){
		// The picker is launched only while isUpload is false, and myCreateView resets it to false
		// on each creation.
		if(!isUpload){
			try {
				// getAuthData can throw AuthFatalFailureException, and then the activity finishes
				// instead of opening the picker.
				Intent intent = FolderPickerActivity.getLaunchIntent(this, "0", (BoxAndroidOAuthData)my.mBoxAndroidClient.getAuthData(), CLIENT_ID, CLIENT_SECRET);
				startActivityForResult(intent, UPLOAD_REQUEST);
			} catch (AuthFatalFailureException e) {
				e.printStackTrace();
				finish();
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == AUTH_REQUEST){
			onAuthenticated(resultCode, data);
		} else if (requestCode == UPLOAD_REQUEST) {
			onFolderSelected(resultCode, data);
		}

	}
	private void onAuthenticated(int resultCode, Intent data){
		if(!(RESULT_OK == resultCode)){
			finish();
		}else{
			// A fresh client replaces any earlier one in my.mBoxAndroidClient, so a later launch
			// that finds it authenticated goes straight to the picker.
			BoxAndroidOAuthData oauth = (BoxAndroidOAuthData) data.getParcelableExtra("boxAndroidClient_oauth");
			my.mBoxAndroidClient = new BoxAndroidClient(CLIENT_ID, CLIENT_SECRET, null, null);
			my.mBoxAndroidClient.authenticate(oauth);

			if(my.mBoxAndroidClient==null) {
				if (isDebug) Log.e(TAG, "Box client authenticate failed.");
			}else{
				if (isDebug) Log.e(TAG, "doupload");
				doUpload();
			}
		}
	}
	private void onFolderSelected(int resultCode, Intent data) {
		// Only a non-OK result closes the activity; on RESULT_OK it stays open.
		if (RESULT_OK != resultCode) {
			finish();
		}
	}
	@Override void myStart() { }
	@Override void myRestart() { }
	@Override void myResume() { }
	@Override void myPause() { }
	@Override void myStop() { }
	@Override void myDestroy() { }
}

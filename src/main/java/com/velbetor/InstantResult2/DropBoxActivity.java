/*
 * Uploads one file, whose path arrives as the "image_path" intent extra, to the root of the user's
 * Dropbox and then closes the screen. myCreateView builds a DropboxAPI session in the shared my
 * object. It then uploads at once, rebuilds the session from the key and secret stored in my, or
 * starts browser authentication. When the user comes back, myResume completes authentication,
 * copies the token into my and calls doUpload. doUpload starts AsyncUploadTask at most once,
 * guarded by isAuthorized and isUploaded; the task finishes the activity, and myDestroy then
 * unlinks the session.
 */
package com.velbetor.InstantResult2;

import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 這個class是用來把file upload到dropbox.
 */
public class DropBoxActivity extends KeyEventActivity {
	private final static String TAG = "DropBoxActivity";
	final static private String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	final static private String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    final static private Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
    
    private AccessTokenPair accessTokenPair;
    private String image_path;
    /**
     * Is 0 for the resume that directly follows creation and 1 for every later one, so only a
     * later resume, such as the return from the authentication screen, can be treated as the user
     * backing out.
     */
    private int after_auth = 0;
    private boolean isUploaded;
    private boolean isAuthorized;
    private boolean isDebug=false;
    private AsyncUploadTask asyncUploadTask;

	@Override
	void myCreateView() {
		my.readPref();
		
		// 初始化相關東西.
		isUploaded = false;
		// Both flags are reset here because doUpload uploads only while isAuthorized is true and
		// isUploaded is false.
		isAuthorized = false;
		
		// 取得外部傳進來的檔名
		image_path = getIntent().getStringExtra("image_path");
		if(image_path!=null) {

	        // 開始授權
	        AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
	        AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
	        // The API object is kept on my, so myResume and myDestroy work with this same session.
	        my.mDropboxAPI= new DropboxAPI<AndroidAuthSession>(session);

	        // Either a session that is already linked or one whose authentication has completed
	        // counts as authorized and uploads at once.
	        if(my.mDropboxAPI.getSession().isLinked() || my.mDropboxAPI.getSession().authenticationSuccessful()) {

	        	if(isDebug) Log.e(TAG, "Dropbox is linked.");
	            // 使用的是同一個帳號,直接做新增.
				isAuthorized = true;
	            doUpload();
				
			}
	        else {
	        	// An empty stored key or secret means there is no earlier token, so the browser
	        	// flow starts and myResume picks up its result.
	        	if(my.dropboxKey.equals("")||my.dropboxSecret.equals("")) {
	        		// 先檢查數值,如果沒有任何key,secret或token,就開始認證.
	        		if(isDebug) Log.e(TAG, "start auth");
	                my.mDropboxAPI.getSession().startAuthentication(context);
	        	} else {
	        		if(isDebug) Log.e(TAG, "no key or no secret.");
	        		// Rebuilds the session from the token pair that an earlier myResume saved in
	        		// my, which avoids a new login while that token still links the session.
	        		accessTokenPair=new AccessTokenPair(my.dropboxKey, my.dropboxSecret);
                    my.mDropboxAPI.getSession().setAccessTokenPair(accessTokenPair);

                    if(my.mDropboxAPI.getSession().isLinked()) {
                    	isAuthorized = true;
                    	doUpload();
                    } else {
                    	// When the stored token does not link the session, authentication starts
                    	// over.
                    	my.mDropboxAPI.getSession().startAuthentication(context);
                    }                    
	        	}
	        }
		} else {
			// 如果沒距路徑檔名,就結束這個activity.
			finish();
		}
	}
	
	// do nothing.
	@Override
	void myChangeView(boolean landscape) {}

	@Override
	void myStart() {}

	@Override
	void myRestart() {}

	@Override
	void myResume() {
		
		if(isDebug) Log.e(TAG, " is Authorized: "+isAuthorized+
				              " success: "+my.mDropboxAPI.getSession().authenticationSuccessful());
		
		// 這邊主要是取得認證,如果已經認證過(DBApi不是null在判斷認證成功的話,由於是重開APP)
		if(!isAuthorized
				&&my.mDropboxAPI!=null
				&&my.mDropboxAPI.getSession().authenticationSuccessful()) {

	        try {
	            // MANDATORY call to complete auth.
	            // Sets the access token on the session
	            my.mDropboxAPI.getSession().finishAuthentication();

	            accessTokenPair = my.mDropboxAPI.getSession().getAccessTokenPair();
	        } catch (IllegalStateException e) {
	            Log.i("DbAuthLog", "Error authenticating", e);
	        }
	        
            // The else branch of myCreateView reads these two fields to restore the session on a
            // later run.
            my.dropboxKey = accessTokenPair.key;
            my.dropboxSecret = accessTokenPair.secret;
            
			isAuthorized = true;
            
            doUpload();
		} else {
			// 這個可能用來判定使用者是否有在認證過程中中斷？
			if(after_auth == 1) {
				if(my.mDropboxAPI==null
						|| !my.mDropboxAPI.getSession().authenticationSuccessful()) {
					if(isDebug) Log.e(TAG, "user cancel.");
					finish();
				}
			}
		}
		after_auth = 1;
	}
	
	// 依據目前的認證狀態,決定是否作upload.
	private void doUpload() {
		// 將file upload到dropbox去
		if(asyncUploadTask==null)
			asyncUploadTask=new AsyncUploadTask();
        if(isDebug) Log.e(TAG, "isAuthorized: "+isAuthorized+" isUploaded: "+isUploaded);
		if(isAuthorized&&!isUploaded) {
			// This flag is set before execute because an AsyncTask instance can run only once. A
			// second doUpload call, say from myResume after myCreateView has already uploaded,
			// would otherwise throw IllegalStateException.
			isUploaded = true;
            // The activity finishes in onPostExecute, once the upload is over, so that destroy
            // unlinks the session only after the upload has used it.
            asyncUploadTask.execute(image_path);
		}		
	}

	@Override
	void myPause() {}

	@Override
	void myStop() {}

	@Override
	void myDestroy() {
		// Unlinking clears the session's token on exit; the key and secret kept in my are what a
		// later run uses to link again.
		if(my.mDropboxAPI!=null&&my.mDropboxAPI.getSession().isLinked()) {
			my.mDropboxAPI.getSession().unlink();
		}
	}

	/**
	 * Runs the upload off the UI thread. doInBackground returns the new revision string on success
	 * or the exception message on failure, and onPostExecute only logs it.
	 */
	private class AsyncUploadTask extends AsyncTask<String, Void, String> {
		   
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	    
		@Override
	    protected String doInBackground(String... params) {
	    	
	    	String result = null;
	    	
	    	File file = new File(params[0]);
	    	FileInputStream fis = null;
	    	DropboxAPI.Entry response = null;
	    	
	        try {
	        	if(isDebug) Log.e(TAG, "upload file to dropbox..");
	            fis = new FileInputStream(file);
	            // Stores the file at the Dropbox root under its local name, reading file.length()
	            // bytes from the stream.
	            response = my.mDropboxAPI.putFile("/" + file.getName(), fis, file.length(),
	                    null, null);
                if(isDebug) Log.e(TAG, "response : " + response.rev);
                if (response != null)
                	result = response.rev;
                
	        } catch (DropboxUnlinkedException e) {
	            // This session wasn't authenticated properly or user unlinked
                e.printStackTrace();
                if(e!=null&&e.getMessage()!=null)
                	result=e.getMessage();
	        } catch (DropboxException e) {
	            // Unknown error
                e.printStackTrace();
                if(e!=null&&e.getMessage()!=null)
                	result=e.getMessage();
	        } catch (FileNotFoundException e) {
                e.printStackTrace();
                if(e!=null&&e.getMessage()!=null)
                	result=e.getMessage();
			} finally{
	        	try {
	        		if(fis != null)
						fis.close();
				} catch (IOException e) {
	                // A failure to close the stream replaces any earlier result with its own
	                // message.
	                if(e!=null&&e.getMessage()!=null)
	                	result=e.getMessage();
				}
	        }
	        
	        return result;
	    }
	    
		@Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        if(result != null)
				if(isDebug) Log.e(TAG,"The uploaded file's rev is: " + result);

			// Finishes whatever the result, so a failed upload also closes the screen.
			DropBoxActivity.this.finish();
	    }
	}
}

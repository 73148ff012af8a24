/*
 * Uploads one image file, whose path arrives as the "image_path" intent extra, to the signed-in
 * user's cloud drive, then closes. myCreateView posts a message to the handler, which creates the
 * auth client and tries to restore a session with SCOPES through initialize. If that is not
 * CONNECTED, it falls back to an interactive login. A CONNECTED result on either path stores a
 * LiveConnectClient in my.mSkyDriveClient and calls doUpload. Auth failures and both upload
 * outcomes call finish.
 */
package com.velbetor.InstantResult2;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveStatus;
import com.microsoft.live.LiveUploadOperationListener;

import java.io.File;
import java.util.Arrays;

public class SkyDriveActivity extends KeyEventActivity {
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    /**
     * The same scope list is passed both to initialize and to the fallback login.
     */
    private static final String[] SCOPES = { "wl.signin", "wl.basic", "wl.offline_access", "wl.skydrive_update" };
    private static final String TAG = "SkyDriveActivtiy";
    private String image_path;

    /**
     * Gates most of the Log.e calls; the outer onAuthError logs whatever this is.
     */
    private boolean isDebug = true;

    /**
     * Created as a field, so it is bound to the looper of the activity's main thread.
     * handleMessage ignores the message's content, so any message starts the sign-in flow.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            my.mSkyDriveAuth = new LiveAuthClient(context, CLIENT_ID);
            my.mSkyDriveAuth.initialize(Arrays.asList(SCOPES), new LiveAuthListener()
            {
                @Override
                public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState)
                {
                    // CONNECTED here means initialize found a usable session, so login is never
                    // called.
                    if (status == LiveStatus.CONNECTED)
                    { 
                        if (isDebug) Log.e(TAG, "1 Signed in.");
                        my.mSkyDriveClient = new LiveConnectClient(session);
                        doUpload();
                    } else {
                        if (isDebug) Log.e(TAG, "1 Not signed in.");
                        Iterable<String> iterable = Arrays.asList(SCOPES);

                        // Not signed in yet: fall back to an interactive login
                        my.mSkyDriveAuth.login(activity, iterable, new LiveAuthListener()
                        {
                            @Override
                            public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState)
                            {
                                if (status == LiveStatus.CONNECTED)
                                { 
                                    if (isDebug) Log.e(TAG, "2 Signed in.");
                                    my.mSkyDriveClient = new LiveConnectClient(session);
                                    doUpload();
                                } else {
                                    if (isDebug) Log.e(TAG, "2 Not signed in.");
                                    finish();
                                }
                            }

                            @Override
                            public void onAuthError(LiveAuthException exception, Object userState) 
                            {
                                if (isDebug) Log.e(TAG, exception.getMessage());
                                // The client is cleared so my.mSkyDriveClient holds none from an
                                // earlier session.
                                my.mSkyDriveClient = null;
                                finish();
                            }
                        });
                    }
                }

                @Override
                public void onAuthError(LiveAuthException exception, Object userState)
                {
                    Log.e(TAG, exception.getMessage());
                    my.mSkyDriveClient = null;
                    finish();
                }
            });
        }
    };

    @Override
    void myCreateView() {
        image_path = getIntent().getStringExtra("image_path");
        if(image_path != null){
            // Sign-in starts only when a path was passed; going through the handler makes it run
            // after myCreateView returns.
            handler.sendEmptyMessage(0);
        }else{
            // With no path there is nothing to upload, so the activity closes at once.
            finish();
        }
    }

    @Override
    void myChangeView(boolean landscape) {

    }

    /**
     * Requires my.mSkyDriveClient to be set, so it is called only after CONNECTED. The upload's
     * callbacks finish the activity; if the path is null or the file is missing, nothing is uploaded.
     */
    private void doUpload(){
        if(image_path != null) {
            File file = new File(image_path);
            if (file != null && file.exists()) {
                // Uploads the file under its own name to the "me/skydrive" path; the listener's
                // callbacks decide when the activity ends.
                my.mSkyDriveClient.uploadAsync("me/skydrive", file.getName(), file, new LiveUploadOperationListener() {
                    @Override
                    public void onUploadProgress(
                            int totalBytes,
                            int bytesRemaining,
                            LiveOperation operation) {
                    }

                    @Override
                    public void onUploadCompleted(LiveOperation operation) {
                        if (isDebug) Log.e(TAG, "Upload completed.");
                        finish();
                    }

                    @Override
                    public void onUploadFailed(
                            LiveOperationException exception,
                            LiveOperation operation) {
                        if (isDebug) Log.e(TAG, exception.getMessage());
                        finish();
                    }
                });
            }
        }
    }

    /**
     * These lifecycle hooks do nothing; all work happens in the auth and upload callbacks.
     */
    @Override
    void myStart() {

    }

    @Override
    void myRestart() {

    }

    @Override
    void myResume() {

    }

    @Override
    void myPause() {

    }

    @Override
    void myStop() {

    }

    @Override
    void myDestroy() {

    }

}

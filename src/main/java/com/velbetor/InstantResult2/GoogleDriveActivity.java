package com.velbetor.InstantResult2;

import android.util.Log;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.IOException;

import velbetor.lib.Unity;

/**
 * Uploads the file named by the "image_path" extra to the user's Google Drive root under its own
 * name and mime type, then finishes. The client's root URL is the system property drive.root.
 */
public class GoogleDriveActivity extends KeyEventActivity {
    private static final String TAG = "GoogleDriveActivity";
    private String image_path;

    private boolean isDebug = true;

    @Override
    void myCreateView() {
        // The path is required. Without it the activity closes before any client is built.
        image_path = getIntent().getStringExtra("image_path");
        if(image_path != null){
            my.mGoogleDrive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                    .setRootUrl(System.getProperty("drive.root", Drive.DEFAULT_ROOT_URL))
                    .setApplicationName(getString(R.string.APP_NAME))
                    .build();
            // The upload is network work, so it runs off the main thread; the activity finishes
            // when it ends either way.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    doUpload();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }).start();
        }else{
            finish();
        }
    }

    @Override
    void myChangeView(boolean landscape) {

    }

    /**
     * Requires my.mGoogleDrive to be set. If the file is missing, nothing is uploaded.
     */
    private void doUpload(){
        File file = new File(image_path);
        if (file.exists()) {
            // Without parents the new file is placed in the Drive root.
            com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File();
            metadata.setName(file.getName());
            FileContent content = new FileContent(Unity.getFileMimeType(image_path), file);
            try {
                com.google.api.services.drive.model.File uploaded = my.mGoogleDrive.files().create(metadata, content).execute();
                if (isDebug) Log.e(TAG, "Upload completed: " + uploaded.getId());
            } catch (IOException e) {
                if (isDebug) Log.e(TAG, "Upload failed: " + e.getMessage());
            }
        }
    }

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

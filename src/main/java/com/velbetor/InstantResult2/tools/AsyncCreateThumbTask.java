/*
 * Walks the top level of a source directory in the background and makes a thumbnail in thumb_path
 * for each plain file whose "<name>_small_.jpg" is not already there. onPreExecute creates the
 * thumbnail directory and doInBackground does all the work. isFinished turns true in
 * onPostExecute, so callers can poll for completion.
 */
package com.velbetor.InstantResult2.tools;

import android.os.AsyncTask;
import android.util.Log;

import com.velbetor.InstantResult2.MyData;

import java.io.File;

import velbetor.lib.Unity;

public class AsyncCreateThumbTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "AsyncCreateThumbTask";
    private File src_dir;
    private File thumb_dir;
    private String thumb_path;
    private boolean isFinished;
    private boolean isDebug = false;

    public AsyncCreateThumbTask(String src_path, String thumb_path){
        this.thumb_path = thumb_path;
        src_dir = new File(src_path);
        thumb_dir = new File(thumb_path);
    }

    @Override
    protected void onPreExecute() {
        if(!thumb_dir.exists()){
            // mkdir creates only the last level; if the parent is missing it fails, and
            // doInBackground then skips everything.
            thumb_dir.mkdir();
        }
        isFinished = false;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // If either directory is missing or lacks the needed permission, the task makes nothing
        // and still finishes normally.
        if(src_dir.exists() && src_dir.canRead() && thumb_dir.exists() && thumb_dir.canWrite()) {
            File[] file_list = src_dir.listFiles();
            for(File file : file_list){
                if(file.isFile()){
                    String name = Unity.getFileName(file.getName());
                    if(isDebug) Log.e(TAG, "name: " + name);
                    // The leading "/" is resolved under thumb_path, so for name "a" the checked
                    // file is thumb_path/a_small_.jpg.
                    File thumb = new File(thumb_path, "/" + name + "_small_.jpg");
                    if(thumb.exists()){
                        if(isDebug) Log.e(TAG, thumb.getAbsolutePath() + " is exist.");
                    }else{
                        if(isDebug) Log.e(TAG, thumb.getName() + " is not exist.");
                        // A null result is only logged, and the loop moves on to the next file.
                        if(Unity.createThumbnail(file.getAbsolutePath(), thumb_path, ".icon_", MyData.THUMBNAIL_SIZE) == null){
                            if(isDebug) Log.e(TAG, thumb.getName() + " can't create thumbnail.");
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        isFinished = true;
    }

    public boolean isFinished(){
        return isFinished;
    }
}

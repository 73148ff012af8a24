/*
 * Downloads each URL given to execute into the download directory and makes a thumbnail for each
 * image or PDF, with a non-cancelable spinner shown meanwhile. The constructor shows the dialog,
 * onPreExecute ensures the directory and doInBackground fetches the URLs in order. onPostExecute
 * or onCancelled dismisses the dialog, sets isFinished and reports to the listener. The result
 * string is the OK text if the loop completes, else an error message. result_status keeps the last
 * HTTP code or a negative error code for getHTTPStatus.
 */
package com.velbetor.InstantResult2.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velbetor.InstantResult2.MyData;
import com.velbetor.InstantResult2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import velbetor.lib.Unity;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AsyncDownloadTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "AsyncDownloadTask";
    private static final int CONNECT_TIMEOUT = 2000; // 2 sec
    private Context context;
    private boolean isFinished;
    private boolean isDebug = false;
    private String download_path;
    private String thumbnail_path;
    private MyData my;
    private File download_dir;
    private int result_status;
    private OnTaskCompleted listener;
    private ProgressDialog popupDialog;

    /**
     * Building the task shows the dialog at once, before execute, so it must be constructed on the
     * UI thread.
     */
    public AsyncDownloadTask(Context context, MyData my, OnTaskCompleted listener){
        this.context = context;
        this.my = my;
        this.download_path = my.DOWNLOAD_PATH;
        this.thumbnail_path = my.THUMBNAIL_PATH;
        this.listener = listener;
        download_dir = new File(this.download_path);
        popupDialog = new ProgressDialog(context);
        popupDialog.setMessage(context.getText(R.string.FILE_DOWNLOADING));
        popupDialog.setCancelable(false);
        popupDialog.setIndeterminate(true);
        popupDialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading_rotate));
        popupDialog.show();
    }

    @Override
    protected void onPreExecute() {
        if (download_dir.isDirectory() == false) {
            // mkdir makes only the last path level; if it fails, the later FileOutputStream throws
            // and that URL ends in the IOException branch.
            download_dir.mkdir();
        }
        isFinished = false;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpClient httpClient = new DefaultHttpClient();
        // One parameter set, limiting only connection setup to CONNECT_TIMEOUT ms, is attached to
        // every request.
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECT_TIMEOUT);
        FileOutputStream fileOutputStream;
        File download_file;
        HttpGet httpGet;
        HttpResponse response;
        String url;
        // A failure returns at once, keeping files from earlier URLs and skipping the rest.
        for(String param : params){
            url = param;
            System.gc();
            String encodedUrl = null;
            fileOutputStream = null;

            if(isDebug) Log.e(TAG, "url: " + url);

            try {
                URL u = new URL(url);
                URI uri = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef());
                encodedUrl = uri.toURL().toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // A URL that cannot be parsed ends the whole task with -2, and the dialog is left
                // for onPostExecute to dismiss.
                result_status = -2;
                return context.getString(R.string.CONNECTION_FAILED);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                result_status = -2;
                return context.getString(R.string.CONNECTION_FAILED);
            }

            if(isDebug) Log.e(TAG, "encoded url: " + encodedUrl);

            httpGet = new HttpGet(encodedUrl);
            httpGet.setParams(httpParameters);

            try {
                response = httpClient.execute(httpGet);
                result_status = response.getStatusLine().getStatusCode();
                if(isDebug) Log.e(TAG, "result: " + result_status);
                // Any status but 200 writes nothing and the loop goes on, so the task can still
                // return the OK text; getHTTPStatus then gives the last code, e.g. 404.
                if(result_status == 200){ // Response 200 OK (download succeed)
                    InputStream inputStream = response.getEntity().getContent();
                    // A later URL that yields the same name overwrites this file.
                    download_file = new File(download_path, Unity.getFileNameAndExtension(url));
                    fileOutputStream = new FileOutputStream(download_file);

                    Unity.fileType type = Unity.getFileType(url);

                    if(isDebug) Log.e(TAG, "file: " + download_file.getAbsolutePath());
                    System.gc();

                    if (fileOutputStream != null && inputStream != null) {
                        // Copies in 10 KB chunks until read returns -1 at end of stream.
                        byte[] buffer = new byte[10240];
                        int len;
                        while ((len = inputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, len);
                        }
                        fileOutputStream.flush();
                    }

                    inputStream.close();
                    fileOutputStream.close();

                    if(isDebug) Log.e(TAG, "create thumb");

                    // Runs only after both streams are closed, so it reads the complete file;
                    // types other than IMG and PDF get no thumbnail.
                    switch(type){
                        case IMG:
                            String image_path = download_file.getAbsolutePath();
                            Unity.createThumbnail(image_path, thumbnail_path, ".icon_", MyData.THUMBNAIL_SIZE);
                            break;
                        case PDF:
                            Unity.PDF2JPG(download_file, my.TEMP_PATH, thumbnail_path);
                            break;
                        default:
                            break;
                    }
                }
            } catch (ClientProtocolException e) {
                // On failure the partly written file is removed and the remaining URLs are not
                // attempted. result_status is -1 for protocol errors and -2 for other I/O errors
                // and for a URL that cannot be parsed. A file this attempt did not open is kept.
                File deleteFile = new File(download_path, Unity.getFileNameAndExtension(url));
                if(fileOutputStream != null && deleteFile.exists()){
                    deleteFile.delete();
                }
                result_status = -1;
                if (popupDialog != null) {
                    popupDialog.dismiss();
                    popupDialog = null;
                }
                // Returns the exception message when there is one, else the CONNECTION_FAILED
                // text.
                return e != null && e.getMessage() != null ? e.getMessage() : context.getString(R.string.CONNECTION_FAILED);
            } catch (IOException e) {
                httpGet.abort(); // releases the connection and its stream
                File deleteFile = new File(download_path, Unity.getFileNameAndExtension(url));
                // The stream is closed before the delete, so no handle stays open on the removed
                // file.
                if(fileOutputStream != null){
                    try { fileOutputStream.close(); } catch (IOException ex) { }
                    deleteFile.delete();
                }
                result_status = -2;
                if (popupDialog != null) {
                    popupDialog.dismiss();
                    popupDialog = null;
                }
                return e != null && e.getMessage() != null ? e.getMessage() : context.getString(R.string.CONNECTION_FAILED);
            }
        }
        // Reached only when every URL was tried without an exception, whatever their HTTP codes.
        return context.getString(R.string.OK);
    }

    @Override
    protected void onPostExecute(final String msg) {
        // Error paths in doInBackground may already have dismissed and nulled the dialog, hence
        // the check.
        if (popupDialog != null) {
            popupDialog.dismiss();
            popupDialog = null;
        }
        isFinished = true;
        // The listener gets the OK text or an error message here; onCancelled passes null instead.
        listener.onTaskCompleted(msg);
    }

    @Override
    protected void onCancelled() {
        if (popupDialog != null) {
            popupDialog.dismiss();
            popupDialog = null;
        }
        isFinished = true;
        listener.onTaskCompleted(null);
    }

    public int getHTTPStatus(){
        return result_status;
    }

    public boolean isFinished(){
        return isFinished;
    }
}

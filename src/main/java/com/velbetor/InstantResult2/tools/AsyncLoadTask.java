/*
 * Fetches text over HTTP GET off the UI thread while a spinner dialog is shown, then hands the
 * text to an OnTaskCompleted listener. The dialog appears as soon as the task is constructed. It
 * is dismissed in onPostExecute or onCancelled, and both of those also set isFinished and call the
 * listener. doInBackground tries the given URLs in order and stops at the first one that answers
 * 200. The status code of the last response is kept for getHTTPStatus.
 */
package com.velbetor.InstantResult2.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velbetor.InstantResult2.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AsyncLoadTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "AsyncLoadTask";
    private OnTaskCompleted listener;
    private ProgressDialog popupDialog;
    private boolean isDebug = false;
    private boolean isFinished;
    /**
     * Status code of the most recent response; it stays 0 until a response arrives and is left
     * unchanged when a connection fails.
     */
    private int result_status;
    private Context context;
    private static final int SOCKET_TIMEOUT = 5000;
    private static final int CONNECT_TIMEOUT = 5000;

    public AsyncLoadTask(Context context, OnTaskCompleted listener) {
        this.listener = listener;
        this.context = context;

        // The dialog is built and shown here, not in onPreExecute, so the constructor has to run
        // on the UI thread; the user cannot cancel the dialog.
        popupDialog = new ProgressDialog(context);
        popupDialog.setMessage(context.getText(R.string.SYNCHRONIZING));
        popupDialog.setCancelable(false);

        // and make it indeterminate
        popupDialog.setIndeterminate(true);

        popupDialog.setIndeterminateDrawable(context.getResources()
                .getDrawable(R.drawable.loading_rotate));
        popupDialog.show();

    }

    @Override
    protected void onPreExecute() {
        isFinished = false;
    }

    @Override
    protected String doInBackground(String... cmds) {
        HttpClient mHttpClient = new DefaultHttpClient();
        //Define and use timeout values as you please.
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECT_TIMEOUT);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
        StringBuilder builder = new StringBuilder();
        // Each command is a URL. A response other than 200 moves on to the next URL: with a 404
        // and then a 200, the second body is returned and getHTTPStatus reports 200. A 200 on the
        // first URL means the later ones are never requested.
        for (String cmd : cmds) {
            if (isDebug) Log.e(TAG, "cmd: " + cmd);
            HttpGet mHttpGet = new HttpGet(cmd);
            mHttpGet.setParams(httpParameters);
            try {
                HttpResponse response = mHttpClient.execute(mHttpGet);
                StatusLine status = response.getStatusLine();
                result_status = status.getStatusCode();
                if (isDebug) Log.e(TAG, "result: " + result_status);
                if (result_status == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    InputStream inputStream = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            inputStream));
                    String line = null;

                    // readLine drops line breaks, so a body of several lines comes back joined
                    // into one line.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }

                    inputStream.close();

                    if (isDebug) Log.e(TAG, "xml: " + builder.toString());
                    return builder.toString();
                }
            } catch (ClientProtocolException e) {
                if (isDebug && e != null && e.getMessage() != null) {
                    Log.d(TAG, e.getMessage());
                }
                // Any protocol or I/O failure ends the whole loop at once with the localized
                // failure message; the remaining URLs are not tried.
                return context.getString(R.string.CONNECTION_FAILED);
            } catch (IOException e) {
                mHttpGet.abort(); // releases the connection and its stream
                if (isDebug && e != null && e.getMessage() != null) {
                    Log.d(TAG, e.getMessage());
                }
                return context.getString(R.string.CONNECTION_FAILED);
            }
        }
        // Reached when no URL returned 200, including when no URL was given.
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        if (popupDialog != null) {
            popupDialog.dismiss();
            popupDialog = null;
        }
        isFinished = true;
        // Runs on the UI thread with the body, the failure message or an empty string.
        listener.onTaskCompleted(result);

    }

    @Override
    protected void onCancelled() {
        if (popupDialog != null) {
            popupDialog.dismiss();
            popupDialog = null;
        }

        isFinished = true;
        // Cancellation reports null, which lets the listener tell it apart from the empty string
        // of a run with no 200 response.
        listener.onTaskCompleted(null);
    }

    public int getHTTPStatus() {
        return result_status;
    }

    /**
     * True only after onPostExecute or onCancelled has run; it is false before execution starts as
     * well as after onPreExecute.
     */
    public boolean isFinished() {
        return isFinished;
    }
}

/*
 * Fetches URLs one after another on a background thread and keeps only the last result, the body
 * decoded as UTF-8 or null when that request failed. onPostExecute hands it to the listener on the
 * main thread.
 */
package com.nordelin.common;

import android.os.AsyncTask;

import com.nordelin.ads.Const;
import com.nordelin.ads.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a GET to each URL it is given. The listener, if any, gets the body of the last response on
 * the main thread, or null when a request failed.
 */
public class HttpGetTask extends AsyncTask<URL, Void, String> {

    public interface HttpGetTaskListener {
        void onResponse(String body);
    }

    private final HttpGetTaskListener mListener;

    public HttpGetTask(HttpGetTaskListener listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(URL... urls) {
        // Stays null when the task is executed with no URLs.
        String body = null;
        for (URL url : urls) {
            try {
                body = get(url);
            } catch (Exception e) {
                Log.e(ErrorCode.NETWORK_ERROR, e);
                // Reset so a failure of the last URL reports null even when an earlier one
                // succeeded.
                body = null;
            }
        }
        return body;
    }

    @Override
    protected void onPostExecute(String body) {
        // With no listener the requests are still sent and the result is dropped.
        if (mListener != null) {
            mListener.onResponse(body);
        }
    }

    private static String get(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(Const.HTTP_REQUEST_TIMEOUT);
        connection.setReadTimeout(Const.HTTP_REQUEST_TIMEOUT);
        try {
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 throws and so yields a null body; for example 204
            // passes with an empty body and 404 fails.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // Disconnects on success and on failure alike.
            connection.disconnect();
        }
    }
}

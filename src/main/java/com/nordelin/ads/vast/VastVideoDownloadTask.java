/*
 * Runs one download off the main thread: doInBackground fetches the first URL and streams it into
 * CacheService under that URL string, and onPostExecute reports the outcome on the main thread.
 * Only a 200 response is stored; any other status, network error or cache failure reports false.
 */
package com.nordelin.ads.vast;

import android.os.AsyncTask;

import com.nordelin.ads.Const;
import com.nordelin.ads.ErrorCode;
import com.nordelin.common.CacheService;
import com.nordelin.common.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a media file, given its network URL, into CacheService's disk cache under that URL.
 */
public class VastVideoDownloadTask extends AsyncTask<String, Void, Boolean> {

    public interface VastVideoDownloadTaskListener {
        void onComplete(boolean success);
    }

    private final VastVideoDownloadTaskListener mListener;

    public VastVideoDownloadTask(VastVideoDownloadTaskListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        // Only the first URL is used, and the same string is the cache key, so lookups must use it
        // unchanged.
        String url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(Const.HTTP_REQUEST_TIMEOUT);
            connection.setReadTimeout(Const.HTTP_REQUEST_TIMEOUT);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                InputStream in = connection.getInputStream();
                return CacheService.putDiskCache(url, in);
            } finally {
                // Runs on every path, after putDiskCache has read the stream to its end.
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(ErrorCode.NETWORK_ERROR, e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread; AsyncTask skips it when the task was cancelled.
        mListener.onComplete(success);
    }
}

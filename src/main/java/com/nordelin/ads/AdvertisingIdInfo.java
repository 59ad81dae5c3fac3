/*
 * Fetches the advertising ID and the limit-ad-tracking flag through AdvertisingIdClient on a
 * background thread, then calls the listener on the thread that built the object. After a result
 * is stored, request() answers at once from the cached ID. Otherwise it runs this task:
 * doInBackground stores the values, and onPostExecute posts the callback. On failure, a random
 * UUID stands in for the ID.
 */
package com.nordelin.ads;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.nordelin.common.AsyncTasks;
import com.nordelin.common.Log;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

// fetches the advertising id in the background
public class AdvertisingIdInfo extends AsyncTask<String, Integer, String> {

    private static String SUCCESS = "success";

    private static String FAILED = "failed";

    private Context mContext;

    private AdvertisingIdInfoListener mCallback;

    private Handler mHandler;

    // advertising id
    private String advertisingId;

    // LAT
    private boolean isLAT;

    public AdvertisingIdInfo(Context context, AdvertisingIdInfoListener listener) {
        mContext = context;
        mCallback = listener;

        // Bound to the constructing thread's Looper; the listener callback is posted through it.
        mHandler = new Handler();
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public boolean isLAT() {
        return isLAT;
    }

    public interface AdvertisingIdInfoListener {
        void advertisingIdInfoIsReady(AdvertisingIdInfo ad);
    }

    /**
     * After the first result the ID is cached, so later calls skip the task. This matters because
     * an AsyncTask instance can only be executed once.
     */
    public void request() {

        if (advertisingId != null) {
            mCallback.advertisingIdInfoIsReady(this);
            return;
        }

        AsyncTasks.safeExecuteOnExecutor(this);
    }

    @Override
    protected String doInBackground(String... strings) {

        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext.getApplicationContext());
            advertisingId = adInfo.getId();
            isLAT = adInfo.isLimitAdTrackingEnabled();

            return SUCCESS;
        }
        catch (Exception e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
        }

        return FAILED;
    }

    @Override
    protected void onPostExecute(String result) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                Log.d("advertising id info is ready.");

                mCallback.advertisingIdInfoIsReady(AdvertisingIdInfo.this);
            }
        };

        // On failure the ID becomes a random UUID and LAT is set to true, so callers still get an
        // ID but treat tracking as limited.
        if (result.equals(FAILED)) {
            advertisingId = UUID.randomUUID().toString();
            isLAT = true;
        }

        mHandler.post(runnable);
    }
}

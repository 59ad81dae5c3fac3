/*
 * Collects device, carrier, network and app details and turns them into ad-server URLs. The
 * constructor keeps the application context and runs init, which reads the carrier codes, operator
 * name and country once from TelephonyManager and caches them in fields that the setters can later
 * replace. Callers supply the publisher ID and the advertising-ID info through setters. Both URL
 * builders read the advertising ID, so setAdvertisingIdInfo must be called before either one.
 * buildAdRequestURL adds the cached values, plus fresh readings of orientation, network type,
 * screen size, density and locale, as query parameters to an endpoint chosen by the Env.
 * buildVastAdTagUrl fills user, app and cache-busting macros in a tag URL it is given.
 */
package com.nordelin.ads;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.nordelin.common.Log;
import com.nordelin.common.util.DeviceUtils;
import com.nordelin.common.util.Dips;
import com.nordelin.common.util.Preconditions;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Locale;

public class Config {

    /**
     * Always the application context, taken in the constructor, so holding a Config does not keep
     * an Activity alive.
     */
    private Context mContext;
    private Env mEnv;
    private AdvertisingIdInfo mAdvertisingIdInfo;

    private ConnectivityManager mConnectivityManager;

    private String mPubId;
    /**
     * The carrier fields are filled by init during construction, with "999" or "Simulator" when
     * the telephony value is null or empty. They are never refreshed afterwards except through
     * their setters.
     */
    private String mcc;
    private String mnc;
    private String networkOperatorName;
    private String networkCountryIso;

    /**
     * -1 matches no ConnectivityManager type, so fromAndroidNetworkType sends it to the default
     * branch and it is reported as UNKNOWN.
     */
    private static final int UNKNOWN_NETWORK = -1;
    private static final int TYPE_ETHERNET = 9;

    /**
     * Single-letter codes sent as the oren parameter, picked by getOrientationString from the
     * current Configuration.
     */
    private static final String DEVICE_ORIENTATION_PORTRAIT = "p";

    private static final String DEVICE_ORIENTATION_LANDSCAPE = "l";

    private static final String DEVICE_ORIENTATION_SQUARE = "s";

    private static final String DEVICE_ORIENTATION_UNKNOWN = "u";

    private static final String IFA_PREFIX = "ifa:";

    private static final String SHA_PREFIX = "sha:";

    /**
     * Runs init right away, so the telephony and connectivity services are fetched once per
     * Config.
     */
    public Config(Context context, Env env) {
        mContext = context.getApplicationContext();
        mEnv = env;
        init();
    }

    public Env getEnv() {
        return mEnv;
    }

    public void setEnv(Env mEnv) {
        this.mEnv = mEnv;
    }

    public String getPubId() {
        return mPubId;
    }

    public void setPubId(String mPubId) {
        this.mPubId = mPubId;
    }


    public AdvertisingIdInfo getAdvertisingIdInfo() {
        return mAdvertisingIdInfo;
    }

    public void setAdvertisingIdInfo(AdvertisingIdInfo mAdvertisingIdInfo) {
        this.mAdvertisingIdInfo = mAdvertisingIdInfo;
    }


    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public String getNetworkOperatorName() {
        return networkOperatorName;
    }

    public void setNetworkOperatorName(String networkOperatorName) {
        this.networkOperatorName = networkOperatorName;
    }

    public String getNetworkCountryIso() {
        return networkCountryIso;
    }

    public void setNetworkCountryIso(String networkCountryIso) {
        this.networkCountryIso = networkCountryIso;
    }

    /**
     * The parameters are appended in a fixed order. Values not set through the setters are
     * appended as the text "null", because StringBuffer.append writes that for a null String.
     */
    public URL buildAdRequestURL(String exId) throws MalformedURLException {

        String url = Const.AD_REQUEST_URL;
        // DEVELOPMENT and TEST pick their own endpoints. Any other Env, including null, uses the
        // production URL.
        if(mEnv == Env.DEVELOPMENT) {
            url = Const.AD_REQUEST_URL_DEV;
        }
        else if(mEnv == Env.TEST) {
            url = Const.AD_REQUEST_URL_TEST;
        }

        final StringBuffer sb = new StringBuffer();
        // ty carries the advertising ID, and dnt is "1" when limit-ad-tracking is on and "0"
        // otherwise.
        sb.append(url).append("?s=").append(mPubId)
                .append("&ty=").append(mAdvertisingIdInfo.getAdvertisingId())
                .append("&dnt=").append((mAdvertisingIdInfo.isLAT() ? "1" : "0"))
                .append("&dt=").append("Android")
                .append("&dv=").append(Build.VERSION.RELEASE);

        try {
            // UTF-8 is a charset every Java platform must support, so the catch is not expected to
            // run. If it did, "&mdl=" would already be in the buffer with an empty value, because
            // the append of the key runs before encode is evaluated.
            sb.append("&mdl=").append(URLEncoder.encode(Build.MODEL, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
        }

        sb.append("&sv=").append(Const.VERSION)
                .append("&cb=").append(System.currentTimeMillis());

        try {
            sb.append("&cr=").append(URLEncoder.encode(networkOperatorName, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
        }

        // mcc, mnc and sci are added without URL encoding. nt is written through
        // NetworkType.toString, so WIFI becomes "&nt=2". dl uses Locale.toString, for example
        // "ja_JP".
        sb.append("&mcc=").append(mcc)
                .append("&mnc=").append(mnc)
                .append("&sci=").append(networkCountryIso)
                .append("&oren=").append(getOrientationString())
                .append("&nt=").append(getActiveNetworkType())
                .append("&dnst=").append(getDensity())
                .append("&dsw=").append(getDeviceDimensions().x)
                .append("&dsh=").append(getDeviceDimensions().y)
                .append("&dl=").append(getDeviceLocale())
                .append("&dipw=").append(getDeviceScreenWidthDip())
                .append("&diph=").append(getDeviceScreenHeightDip());

        try {
            sb.append("&appname=").append(URLEncoder.encode(getApplicationName(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
        }
        try {
            sb.append("&appid=").append(URLEncoder.encode(mContext.getPackageName(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
        }
        // A null exId leaves the exid parameter out entirely, rather than sending "null".
        if(exId != null) {
            try {
                sb.append("&exid=").append(URLEncoder.encode(exId, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Log.e(ErrorCode.UNSPECIFIED, e);
            }
        }

        return new URL(sb.toString());
    }

    /**
     * Fills both the [name] and ${name} macro forms, and String.replace replaces every occurrence.
     * CACHEBUSTING and RANDOM are computed separately for each form, so the two forms can get
     * different values. A null value becomes the text "null" through string concatenation. The app
     * name is URL-encoded, since a label may hold spaces, '&' or '#'.
     */
    public URL buildVastAdTagUrl(URL tagUrl) throws MalformedURLException {
        String url = tagUrl.toString();
        String appName = "" + getApplicationName();
        try {
            appName = URLEncoder.encode(appName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
        }
        // user_id
        url = url.replace("[user_id]", "" + mAdvertisingIdInfo.getAdvertisingId());
        // app_name
        url = url.replace("[app_name]", appName);
        // app_id
        url = url.replace("[app_id]", "" + mContext.getPackageName());
        // CACHEBUSTING
        url = url.replace("[CACHEBUSTING]", "" + System.currentTimeMillis());
        // RANDOM
        url = url.replace("[RANDOM]", "" + getRandomString());

        // user_id
        url = url.replace("${user_id}", "" + mAdvertisingIdInfo.getAdvertisingId());
        // app_name
        url = url.replace("${app_name}", appName);
        // app_id
        url = url.replace("${app_id}", "" + mContext.getPackageName());
        // CACHEBUSTING
        url = url.replace("${CACHEBUSTING}", "" + System.currentTimeMillis());
        // RANDOM
        url = url.replace("${RANDOM}", "" + getRandomString());

        return new URL(url);
    }

    /**
     * Numeric codes for the nt parameter. toString returns the id rather than the constant name,
     * so appending a value writes its digit.
     */
    public enum NetworkType {
        UNKNOWN(0),
        ETHERNET(1),
        WIFI(2),
        MOBILE(3);

        private final int mId;

        private NetworkType(final int id) {
            mId = id;
        }

        @Override
        public String toString() {
            return Integer.toString(mId);
        }

        /**
         * All five mobile variants collapse to MOBILE. TYPE_ETHERNET maps to ETHERNET. Everything
         * else, including -1, maps to UNKNOWN.
         */
        private static NetworkType fromAndroidNetworkType(int networkType) {
            NetworkType adNetworkType;

            switch (networkType) {
                case ConnectivityManager.TYPE_WIFI:
                    adNetworkType = WIFI;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    adNetworkType = MOBILE;
                    break;
                case TYPE_ETHERNET:
                    adNetworkType = ETHERNET;
                    break;
                default:
                    adNetworkType = UNKNOWN;
            }

            return adNetworkType;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * Each carrier value falls back to a placeholder when TelephonyManager returns null or an
     * empty string, so the request URL always gets some value for mcc, mnc, cr and sci.
     */
    private void init() {
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        TelephonyManager tel = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String opCode = tel.getNetworkOperator();
        // The operator string is the MCC followed by the MNC. For example, "310260" gives mcc
        // "310" and mnc "260". The MNC can be two or three digits, so everything after the first
        // three characters is kept.
        if(opCode != null && !opCode.equals("")) {
            mcc = opCode.substring(0, 3);
            mnc = opCode.substring(3);
        } else {
            mcc = "999";
            mnc = "999";
        }

        String opName = tel.getNetworkOperatorName();
        if(opName != null && !opName.equals(""))
            networkOperatorName = opName;
        else
            networkOperatorName = "Simulator";

        String iso = tel.getNetworkCountryIso();
        if(iso != null && !iso.equals(""))
            networkCountryIso = iso;
        else
            networkCountryIso = "999";
    }

    /**
     * Reads the label the PackageManager shows for this app's package. Returns null if the package
     * lookup throws NameNotFoundException.
     */
    private String getApplicationName() {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            CharSequence appName = pm.getApplicationLabel(info.applicationInfo);
            return String.valueOf(appName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
        }
        return null;
    }

    private String getOrientationString() {
        // ORIENTATION_UNDEFINED and any value not listed both map to "u".
        int orientationInt = mContext.getResources().getConfiguration().orientation;
        String orientation;

        switch (orientationInt) {
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = DEVICE_ORIENTATION_PORTRAIT;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = DEVICE_ORIENTATION_LANDSCAPE;
                break;
            case Configuration.ORIENTATION_SQUARE:
                orientation = DEVICE_ORIENTATION_SQUARE;
                break;
            case Configuration.ORIENTATION_UNDEFINED:
            default:
                orientation = DEVICE_ORIENTATION_UNKNOWN;
        }

        return orientation;
    }

    private NetworkType getActiveNetworkType() {
        int networkType = UNKNOWN_NETWORK;

        // getActiveNetworkInfo needs ACCESS_NETWORK_STATE. Without that permission, or with no
        // active network, the type stays -1 and becomes UNKNOWN, which is sent as "0".
        boolean networkStatePermissionGranted = (mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED);

        if (networkStatePermissionGranted) {
            NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            networkType = (activeNetworkInfo != null) ? activeNetworkInfo.getType() : UNKNOWN_NETWORK;
        }

        return NetworkType.fromAndroidNetworkType(networkType);
    }

    private float getDensity() {
        return mContext.getResources().getDisplayMetrics().density;
    }

    private Locale getDeviceLocale() {
        return mContext.getResources().getConfiguration().locale;
    }

    private int getDeviceScreenWidthDip() {
        return Dips.screenWidthAsIntDips(mContext);
    }

    private int getDeviceScreenHeightDip() {
        return Dips.screenHeightAsIntDips(mContext);
    }

    private Point getDeviceDimensions() {

        // Returns (0, 0) when the precondition check on mContext fails, instead of calling
        // DeviceUtils.
        if (Preconditions.NoThrow.checkNotNull(mContext)) {
            return DeviceUtils.getDeviceDimensions(mContext);
        }
        return new Point(0, 0);
    }
    /**
     * 130 random bits written in base 32, at 5 bits per digit, give at most 26 characters, fewer
     * when the leading bits are zero. A new SecureRandom is made on each call.
     */
    private String getRandomString() {
        SecureRandom random = new SecureRandom();
        return new BigInteger(130, random).toString(32);
    }
}

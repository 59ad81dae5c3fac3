/*
 * Drives one video ad from request to display. load() first obtains an advertising ID into the
 * shared Config, then issues a VastRequest whose result becomes the AdConfiguration. The
 * best-fitting media file is chosen against the screen's size in dp, and, depending on the preload
 * type, the ad is marked ready at once or only after the video is cached on disk. showAd() inserts
 * an AdView that calls back into this class, which forwards events to the publisher's AdListener,
 * several of them posted through a Handler created at construction. reset() clears readiness and
 * cancels any running request when a new ad arrives, the view goes invisible, the screen turns off
 * or the ad closes.
 */
package com.nordelin.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.view.ViewGroup;

import com.nordelin.ads.vast.MediaFile;
import com.nordelin.ads.vast.VastAd;
import com.nordelin.ads.vast.VastEventState;
import com.nordelin.ads.vast.VastRequest;
import com.nordelin.ads.vast.VastVideoDownloadTask;
import com.nordelin.common.AsyncTasks;
import com.nordelin.common.CacheService;
import com.nordelin.common.Log;
import com.nordelin.common.util.DeviceUtils;
import com.nordelin.common.util.Views;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class AdManager implements AdViewListener, VastRequest.VastRequestListener {

    public static final String AD_CONFIGURATION_KEY = "AD_CONFIGURATION";
    /**
     * Only media files with one of these MIME types are scored by selectBestMediaFile.
     */
    private static final List<String> VIDEO_MIME_TYPES;
    /**
     * Weights of the two penalty terms in calculateFitness; an area mismatch weighs more than an
     * aspect-ratio mismatch.
     */
    private static final double ASPECT_RATIO_WEIGHT = 30.0;
    private static final double AREA_WEIGHT = 70.0;

    public enum PreloadType {
        NONE,
        METADATA,
        ALL
    }

    private Context mContext;
    private Config mConfig;
    private AdConfiguration mAdConfiguration;
    private AdView mAdView;
    private ViewGroup mContentView;
    private AdListener mAdListener;
    /**
     * Non-null while a VAST request is in flight; load() returns early instead of starting a
     * second request, and reset() cancels it.
     */
    private VastRequest mRequesting;
    /**
     * Non-null while the advertising ID lookup runs; its callback clears it and re-enters load().
     */
    private AdvertisingIdInfo mRequestingAdvertisingIdInfo;
    private PreloadType mPreloadType;
    /**
     * Set only by ready() and cleared by reset(); load(), showAd(), onAdViewVisible() and the
     * click handlers all check it.
     */
    private boolean mIsReady;
    /**
     * Screen shape in dp, long side over short side, computed once by initializeScreenDimensions
     * and used as the ideal in calculateFitness.
     */
    private double mScreenAspectRatio;
    private int mScreenArea;
    private Handler mHandler;
    private int mBackgroundColor;
    private boolean mReplayButtonEnabled = true;
    private boolean mSoundButtonEnabled = true;
    private boolean mCompletionReplayButtonEnabled = false;
    private boolean mEqualizerHidden = true;
    private boolean mClickActionDisabled = false;
    private boolean mPlaybackFromBeginningOnFullscreen = false;
    /**
     * Kept so the retry from the advertising ID callback and onAdViewVisible reuse the external ID
     * of the last load call.
     */
    private String mExId;
    private AdManagerBroadcastReceiver mAdManagerBroadcastReceiver;
    /**
     * Null until a broadcast receiver is first registered; then holds the persisted identifier
     * given to the receiver and sent in fullscreen intents.
     */
    private Long mAdManagerBroadcastIdentifier;
    private ScreenStateBroadcastReceiver mScreenStateBroadcastReceiver;

    static {
        VIDEO_MIME_TYPES = Arrays.asList("video/mp4", "video/3gpp");
    }

    public AdManager(Context context, String pubId) {
        init(context, pubId, Env.PRODUCTION);
    }

    /**
     * DEVELOPMENT raises logging to DEBUG and TEST lowers it to WARNING; PRODUCTION, like the
     * two-argument constructor, leaves the log level unchanged.
     */
    public AdManager(Context context, String pubId, Env env) {
        if (env.equals(Env.DEVELOPMENT)) {
            Log.setLevel(Log.Level.DEBUG);
        } else if (env.equals(Env.TEST)) {
            Log.setLevel(Log.Level.WARNING);
        }

        init(context, pubId, env);
    }

    public void setAdListener(AdListener adListener) {
        this.mAdListener = adListener;
    }

    /**
     * Default is PreloadType.METADATA.  If set to PreloadType.ALL, ready will not be called
     * until all media assets have been downloaded.
     */
    public void setPreloadType(PreloadType preloadType) {
        this.mPreloadType = preloadType;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.mBackgroundColor = backgroundColor;
    }

    @Override
    public boolean isReplayButtonEnabled() {
        return mReplayButtonEnabled;
    }

    public void setReplayButtonEnabled(boolean replayButtonEnabled) {
        this.mReplayButtonEnabled = replayButtonEnabled;
    }

    @Override
    public boolean isSoundButtonEnabled() {
        return mSoundButtonEnabled;
    }

    public void setSoundButtonEnabled(boolean soundButtonEnabled) {
        this.mSoundButtonEnabled = soundButtonEnabled;
    }

    @Override
    public boolean isCompletionReplayButtonEnabled() {
        return mCompletionReplayButtonEnabled;
    }

    /**
     * By default click action is not disabled.
     */
    public void setClickActionDisabled(boolean clickActionDisabled) {
        this.mClickActionDisabled = clickActionDisabled;
    }

    @Override
    public boolean isClickActionDisabled() {
        return mClickActionDisabled;
    }

    /**
     * By default the equalizer is hidden.
     */
    public void setEqualizerHidden(boolean equalizerHidden) {
        this.mEqualizerHidden = equalizerHidden;
    }

    @Override
    public boolean isEqualizerHidden() {
        return mEqualizerHidden;
    }

    @Override
    public int getBaseControlSize() {
        return Const.BASE_CONTROL_SIZE;
    }

    /**
     * By default the video will start where it left off on fullscreen.  This option allows
     * publishers to configure always starting from the beginning.
     */
    public void setPlaybackFromBeginningOnFullscreen(boolean playbackFromBeginningOnFullscreen) {
        this.mPlaybackFromBeginningOnFullscreen = playbackFromBeginningOnFullscreen;
    }

    @Override
    public boolean isPlaybackFromBeginningOnFullscreen() {
        return mPlaybackFromBeginningOnFullscreen;
    }

    public void setCompletionReplayButtonEnabled(boolean completionReplayButtonEnabled) {
        this.mCompletionReplayButtonEnabled = completionReplayButtonEnabled;
    }

    @Override
    public AdConfiguration getAdConfiguration() {
        return mAdConfiguration;
    }

    @Override
    public boolean isReady() {
        return mIsReady;
    }

    @Override
    public int getBackgroundColor() {
        return this.mBackgroundColor;
    }

    @Override
    public URL buildVastAdTagUrl(URL vastAdTagUrl) {
        // Returns null after logging when Config cannot build a valid URL.
        try {
            return mConfig.buildVastAdTagUrl(vastAdTagUrl);
        } catch (MalformedURLException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
        }

        return null;
    }

    @Override
    public void vastAdDidLoaded(PlacementInfo placementInfo, VastAd vastAd) {
        Log.d(toString() + ": Ad request is running...");
        // reset() runs first so readiness and the previous configuration are cleared; mRequesting
        // is then nulled so a later load() may start a new request.
        reset();
        mRequesting = null;
        mAdConfiguration = new AdConfiguration(vastAd, placementInfo);

        // The network URL must be chosen before either branch, because both downloadMediaFile and
        // updateBestMediaFileDiskUrl look it up.
        updateBestMediaFileNetworkUrl(mAdConfiguration.getVastAd());
        // With ALL, readiness waits for the disk cache; with METADATA the ad is ready now, using a
        // cached copy only if one already exists; with NONE neither branch runs and nothing here
        // marks it ready.
        if (mPreloadType.equals(PreloadType.ALL)) {
            downloadMediaFile(mAdConfiguration.getVastAd());
        } else if (mPreloadType.equals(PreloadType.METADATA)) {
            updateBestMediaFileDiskUrl(mAdConfiguration.getVastAd());
            ready();
        }
    }

    @Override
    public void failedToLoadVastAd(ErrorCode error) {
        mRequesting = null;
        onFailedToPlayAd(error);
    }

    @Override
    public void load() {
        load(null);
    }

    /**
     * @param exId allows publishers to provide an external ID for the ad opportunity
     */
    public void load(String exId) {
        mExId = exId;

        // The context must be an Activity here, otherwise the cast throws.
        Activity activity = (Activity) mContext;
        if (!Views.hasHardwareAcceleration(activity)) {
            onFailedToPlayAd(ErrorCode.HARDWARE_ACCELERATION_DISABLED);
            return;
        }

        // The checks run in order: hardware acceleration, already ready, advertising ID pending,
        // advertising ID missing, ad request pending; only then is a new request built.
        if (isReady()) {
            Log.d("ad is already loaded");
            return;
        }

        //first see if AdvertisingIdInfo is available
        if (mRequestingAdvertisingIdInfo != null) {
            Log.d(toString() + ": AdvertisingIdInfo request is running...");
            return;
        }

        // Without an advertising ID the request is deferred: the lookup's callback stores the ID
        // in Config and calls load again, which then passes this check.
        if (mConfig.getAdvertisingIdInfo() == null) {
            mRequestingAdvertisingIdInfo = new AdvertisingIdInfo(mContext,
                    new AdvertisingIdInfo.AdvertisingIdInfoListener() {
                        @Override
                        public void advertisingIdInfoIsReady(AdvertisingIdInfo advertisingIdInfo) {
                            mRequestingAdvertisingIdInfo = null;
                            mConfig.setAdvertisingIdInfo(advertisingIdInfo);

                            load(mExId);
                        }
                    });

            mRequestingAdvertisingIdInfo.request();
            return;
        }

        if (mRequesting != null) {
            Log.d(toString() + ": Ad request is running...");
            return;
        }

        try {
            URL url = mConfig.buildAdRequestURL(mExId);
            mRequesting = new VastRequest(this);
            // Results arrive through vastAdDidLoaded or failedToLoadVastAd, since this class is
            // the request's listener.
            mRequesting.load(url);
            Log.d(toString() + ": start ad requesting: " + url.toString());
        } catch (MalformedURLException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
            onFailedToPlayAd(ErrorCode.UNSPECIFIED);
        }
    }

    public void showAd(final ViewGroup contentView) {
        Log.d(toString() + "showAd isReady? = " + isReady());

        // The runnable executes later on the handler's thread, so readiness is judged then, not at
        // the time of the call.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isReady()) {
                    AdManager.this.onFailedToPlayAd(ErrorCode.NO_AD);
                    return;
                }

                // Any earlier AdView is detached and replaced, so at most one view from this
                // manager sits in a container.
                if (AdManager.this.mAdView != null) {
                    Views.removeFromParent(mAdView);
                    AdManager.this.mAdView = null;
                }

                AdManager.this.mAdView = new AdView(AdManager.this, mContext);
                AdManager.this.mContentView = contentView;
                AdManager.this.mContentView.addView(AdManager.this.mAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    public void destroy() {
        Log.d(toString() + ": destroy");
        // Clears ad state and both receivers; the view is detached but mAdView keeps its
        // reference.
        reset();
        unregisterScreenStateBroadcastReceiver();
        unregisterAdManagerBroadcastReceiver();

        if (this.mAdView != null) {
            Views.removeFromParent(mAdView);
        }
    }

    public void onReadyToPlayAd() {
        // Reached from ready() only when no AdView exists yet; with a view shown, ready() starts
        // the ad instead.
        mHandler.post(new Runnable() {
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onReadyToPlayAd();
                }
            }
        });
    }

    @Override
    public void onPlaying() {
        mHandler.post(new Runnable() {
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onPlayingAd();
                }
            }
        });
    }

    @Override
    public void onStart() {
        mHandler.post(new Runnable() {
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onStartAd();
                }
            }
        });
    }

    @Override
    public void onCompletion() {
        // onCompletion, onClick, onUnmute, onMute, onClose and onReplay call the listener directly
        // on the calling thread, unlike the posted callbacks above.
        if (mAdListener != null) {
            mAdListener.onCompletionAd();
        }
    }

    @Override
    public void onClick() {
        // A click acts only while ready and after the skip offset has passed; with fullscreen
        // enabled and compareStateNext(VastEventState.COMPLETE) true it opens fullscreen,
        // otherwise it follows the click-through.
        if (!isClickActionDisabled() && isReady() && mAdConfiguration.getVastAd().wasThroughSkipOffset()) {
            if (mAdConfiguration.getVastAd().isFullscreenEnabled() && mAdConfiguration.getVastAd().compareStateNext(VastEventState.COMPLETE)) {
                enterFullscreen();
            } else {
                onClickThrough();
            }
        }

        // The listener hears about every click, even one that triggered no action.
        if (mAdListener != null) {
            mAdListener.onClickAd();
        }
    }

    @Override
    public void onClickThrough() {
        if (isReady()) {
            mAdConfiguration.getVastAd().clickThrough(mContext);
        }
    }

    public void enterFullscreen() {
        mAdConfiguration.getVastAd().fullscreen();
        // The receiver is registered first because that assigns mAdManagerBroadcastIdentifier,
        // which the intent carries.
        registerAdManagerBroadcastReceiver(mContext);

        Intent intentMore = new Intent(mContext, FullscreenActivity.class);
        intentMore.setAction(Intent.ACTION_VIEW);
        intentMore.putExtra(AdManager.AD_CONFIGURATION_KEY, mAdConfiguration);
        intentMore.putExtra(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY, mAdManagerBroadcastIdentifier);
        // The PLAY_MORE extra is what distinguishes this launch from showInterstitial, which omits
        // it.
        intentMore.putExtra("PLAY_MORE", true);
        intentMore.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intentMore.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        mContext.startActivity(intentMore);
    }

    @Override
    public void onUnmute() {
        if (mAdListener != null) {
            mAdListener.onUnmuteAd();
        }
    }

    @Override
    public void onMute() {
        if (mAdListener != null) {
            mAdListener.onMuteAd();
        }
    }

    @Override
    public void onClose() {
        // The listener is told before reset() discards the configuration.
        if (mAdListener != null) {
            mAdListener.onCloseAd();
        }
        reset();
    }

    @Override
    public void onReplay() {
        if (mAdListener != null) {
            mAdListener.onReplayAd();
        }
    }

    @Override
    public void onThroughSkipOffset() {

    }

    @Override
    public void onFailedToPlayAd(final ErrorCode error) {
        // Logged at once; the listener is notified on the handler's thread.
        Log.e(error);

        mHandler.post(new Runnable() {
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onFailedToPlayAd(error);
                }
            }
        });
    }

    @Override
    public void onAdViewVisible() {
        Log.d(toString() + ": onAdViewVisible: ad is ready? = " + isReady());
        // Registration replaces any earlier screen-state receiver; onAdViewInvisible unregisters
        // it.
        registerScreenStateBroadcastReceiver();

        // A ready ad starts on the existing view; otherwise a load begins, and ready() later
        // starts it on this view if it still exists.
        if (isReady()) {
            if (this.mAdView != null) {
                mAdView.startAd();
            }
        } else {
            load(mExId);
        }
    }

    @Override
    public void onAdViewInvisible() {
        Log.d(toString() + ": onAdViewInvisible");
        reset();
        unregisterScreenStateBroadcastReceiver();
    }

    public void onScreenOn() {
        Log.d(toString() + ": onScreenOn");

        // Turning the screen on is handled exactly as the view becoming visible again, which may
        // start the ad or trigger a fresh load.
        onAdViewVisible();
    }

    public void onScreenOff() {
        Log.d(toString() + ": onScreenOff");

        // Readiness is cleared, so after the screen turns back on the ad is requested again rather
        // than resumed.
        reset();

        if (this.mAdView != null) {
            mAdView.reset();
        }
    }

    private void init(Context context, String pubId, Env env) {
        this.mContext = context;
        this.mConfig = new Config(context, env);
        this.mConfig.setPubId(pubId);

        this.mIsReady = false;
        // METADATA by default; the background defaults to black with alpha 75 out of 255.
        this.mPreloadType = PreloadType.METADATA;
        this.mHandler = new Handler();
        this.mBackgroundColor = Color.argb(75, 0, 0, 0);

        initializeScreenDimensions();
        CacheService.initialize(this.mContext);
    }

    private void ready() {
        Log.d(toString() + ": ready: adView is null? = " + (mAdView == null));

        // Set before starting so the view's startAd sees the manager as ready.
        mIsReady = true;

        if (mAdView != null) {
            mAdView.startAd();
        } else {
            onReadyToPlayAd();
        }
    }

    private void reset() {
        Log.d(toString() + ": reset");

        this.mIsReady = false;
        this.mAdConfiguration = null;
        this.mContentView = null;

        if (mRequesting != null) {
            mRequesting.cancel();
            mRequesting = null;
        }
    }

    /**
     * Scores every candidate of a playable type with positive width and height and keeps the
     * lowest score; ties keep the earlier file. If none qualifies, the first media file of the
     * current configuration's ad is used, or null when that list is empty.
     */
    private MediaFile selectBestMediaFile(List<MediaFile> mediaFiles) {
        //find the media with the best fitness, fitness is the sum of the 'features' difference from the ideal
        double bestMediaFitness = Double.POSITIVE_INFINITY;
        MediaFile bestMediaFile = null;

        for (MediaFile m : mediaFiles) {
            String mediaType = m.getType();
            String mediaUrl = m.getUrl().toString();
            if (!VIDEO_MIME_TYPES.contains(mediaType) || mediaUrl == null) {
                continue;
            }

            int mediaWidth = m.getWidth();
            int mediaHeight = m.getHeight();

            if (mediaWidth <= 0 || mediaHeight <= 0) {
                continue;
            }

            double mediaFitness = calculateFitness(mediaWidth, mediaHeight);

            if (mediaFitness < bestMediaFitness) {
                bestMediaFitness = mediaFitness;
                bestMediaFile = m;
            }
        }

        if (bestMediaFile == null) {
            if (!this.mAdConfiguration.getVastAd().getMediaFiles().isEmpty()) {
                bestMediaFile = this.mAdConfiguration.getVastAd().getMediaFiles().get(0);
            }
        }

        return bestMediaFile;
    }

    private double calculateFitness(int width, int height) {
        // Example with a 640x360 dp screen (ratio 1.778, area 230400): a 640x360 file scores 0; a
        // 1280x720 file has area ratio 4, giving 70 * 16 * ln 4, about 1553; a 480x270 file has
        // area ratio 0.5625, giving 70 * 0.316 * 0.575, about 12.7. The squared area ratio
        // penalizes files larger than the screen far more than smaller ones.
        double mediaAspectRatio = (double) width / height;
        int mediaArea = width * height;

        double aspectRatioRatio = mediaAspectRatio / this.mScreenAspectRatio;
        double areaRatio = (double) mediaArea / this.mScreenArea;
        return ASPECT_RATIO_WEIGHT * Math.abs(Math.log(aspectRatioRatio)) +
                AREA_WEIGHT * (Math.pow(areaRatio, 2.0) * Math.abs(Math.log(areaRatio)));
    }

    private void downloadMediaFile(final VastAd vastAd) {
        //make sure the disk cache is ready
        if (!CacheService.initializeDiskCache(this.mContext)) {
            onFailedToPlayAd(ErrorCode.CACHE_SERVICE_ERROR);
            return;
        }

        //first check if the media is on disk already
        if (updateBestMediaFileDiskUrl(vastAd)) {
            // A cached copy makes the ad ready at once without starting any download.
            if (this.mPreloadType == PreloadType.ALL) {
                ready();
            }
            return;
        }

        //download the file
        VastVideoDownloadTask vastVideoDownloadTask = new VastVideoDownloadTask(new VastVideoDownloadTask.VastVideoDownloadTaskListener() {
            @Override
            public void onComplete(boolean success) {
                Log.d("Finished download: " + vastAd.getBestMediaFileNetworkUrl() + " success = " + success);
                // After a successful download the file must also be found in the cache under its
                // network URL, otherwise CACHE_SERVICE_ERROR is reported.
                if (success && updateBestMediaFileDiskUrl(vastAd)) {
                    if (mPreloadType == PreloadType.ALL) {
                        ready();
                    }
                } else {
                    onFailedToPlayAd(ErrorCode.CACHE_SERVICE_ERROR);
                }
            }
        });

        try {
            Log.d("Start download: " + vastAd.getBestMediaFileNetworkUrl());
            // An exception while starting the task is reported as UNSPECIFIED; a failure during
            // the download arrives through onComplete instead.
            AsyncTasks.safeExecuteOnExecutor(vastVideoDownloadTask, vastAd.getBestMediaFileNetworkUrl());
        } catch (Exception e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
            onFailedToPlayAd(ErrorCode.UNSPECIFIED);
        }
    }

    private boolean updateBestMediaFileDiskUrl(VastAd vastAd) {
        // The disk cache is keyed by the network URL; the disk URL is set only when the cache
        // already holds that key, and is otherwise left unchanged.
        String networkMediaFileUrl = vastAd.getBestMediaFileNetworkUrl();

        if (CacheService.containsKeyDiskCache(networkMediaFileUrl)) {
            String filePathDiskCache = CacheService.getFilePathDiskCache(networkMediaFileUrl);
            vastAd.setBestMediaFileDiskUrl(filePathDiskCache);

            return true;
        }

        return false;
    }

    private void updateBestMediaFileNetworkUrl(VastAd vastAd) {
        // get the best media file
        MediaFile bestMediaFile = selectBestMediaFile(vastAd.getMediaFiles());
        vastAd.setBestMediaFileNetworkUrl(bestMediaFile.getUrl().toString());
    }

    private void initializeScreenDimensions() {
        // Example: 1080x1920 pixels at density 3.0 gives screenX 1920 and screenY 1080, then
        // 640x360 dp, so the ratio is 1.778 and the area 230400 whatever the orientation.
        Point screenDimensions = DeviceUtils.getDeviceDimensions(mContext);

        int x = screenDimensions.x;
        int y = screenDimensions.y;

        int screenX = Math.max(x, y);
        int screenY = Math.min(x, y);

        float density = mContext.getResources().getDisplayMetrics().density;

        int dpX = (int) Math.ceil(screenX / density);
        int dpY = (int) Math.ceil(screenY / density);

        mScreenAspectRatio = (double) dpX / dpY;
        mScreenArea = dpX * dpY;
    }

    private Long generateIdentifier(String identifierKey) {
        // -1 marks an absent key; otherwise the stored value is returned, so the same key yields
        // the same identifier across instances and launches.
        SharedPreferences pref = mContext.getSharedPreferences(Const.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);

        Long broadcastId = pref.getLong(identifierKey, -1);

        if (broadcastId == -1) {
            Random rand = new Random();
            // Draws until the value is strictly positive, so the stored identifier can never be
            // the -1 marker or zero.
            do {
                broadcastId = rand.nextLong();
            } while (broadcastId <= 0);

            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(identifierKey, broadcastId);
            // apply() writes asynchronously, but later reads through the same preferences already
            // see the new value.
            editor.apply();
        }

        return broadcastId;
    }

    /**
     * Register a broadcast listener for the device screen state
     */
    private void registerScreenStateBroadcastReceiver() {
        // Removing the previous receiver first keeps repeated visibility events from leaving two
        // registrations.
        unregisterScreenStateBroadcastReceiver();

        mScreenStateBroadcastReceiver = new ScreenStateBroadcastReceiver(this);
        mScreenStateBroadcastReceiver.register(mContext);
    }

    private void unregisterScreenStateBroadcastReceiver() {
        if (mScreenStateBroadcastReceiver != null) {
            mScreenStateBroadcastReceiver.unregister();
        }
    }

    /*
        Start Interstitial
     */
    public void showInterstitial(Activity activity) {

        // Opens FullscreenActivity with the current configuration and identifier, but unlike
        // enterFullscreen it neither calls fullscreen() on the ad nor sets PLAY_MORE.
        registerAdManagerBroadcastReceiver(activity);

        Intent intentInterstitial = new Intent(activity, FullscreenActivity.class);
        intentInterstitial.setAction(Intent.ACTION_VIEW);
        intentInterstitial.putExtra(AdManager.AD_CONFIGURATION_KEY, mAdConfiguration);
        intentInterstitial.putExtra(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY, mAdManagerBroadcastIdentifier);
        intentInterstitial.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intentInterstitial.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        activity.startActivity(intentInterstitial);
    }

    /**
     * Finish the interstitial.
     */
    public void finishInterstitial() {

        // Does nothing unless a broadcast receiver has been registered at least once. The finish
        // is tagged with the identifier that FullscreenManager's receiver keeps in the preferences.
        if (mAdManagerBroadcastIdentifier != null) {
            // ACTION_FINISH is sent under the identifier stored at
            // ADACTIVITY_BROADCAST_IDENTIFIER_KEY, and one is generated and stored if that key is
            // absent.
            FullscreenActivityBroadcastReceiver.broadcastAction(mContext, generateIdentifier(Const.ADACTIVITY_BROADCAST_IDENTIFIER_KEY), FullscreenActivityBroadcastReceiver.ACTION_FINISH);
        }
    }

    /**
     * Register a broadcast listener.  The broadcast listener handles fullscreen activity actions.
     *
     * @param context the context for registration
     */
    private void registerAdManagerBroadcastReceiver(Context context) {

        // Each registration replaces the old receiver, but the identifier comes from preferences,
        // so it stays the same on every call.
        unregisterAdManagerBroadcastReceiver();

        mAdManagerBroadcastIdentifier = generateIdentifier(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY);
        mAdManagerBroadcastReceiver = new AdManagerBroadcastReceiver(this, mAdManagerBroadcastIdentifier);
        mAdManagerBroadcastReceiver.register(context);
    }

    private void unregisterAdManagerBroadcastReceiver() {
        if (mAdManagerBroadcastReceiver != null) {
            mAdManagerBroadcastReceiver.unregister();
        }
    }
}

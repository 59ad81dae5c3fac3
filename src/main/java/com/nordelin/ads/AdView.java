/*
 * Plays one video ad inside a frame layout and lays its controls over it: close, replay, two sound
 * toggles, a full-size replay image, an end-credit image, a link text and an optional equalizer
 * sprite. The AdViewListener supplies the configuration and the UI switches, and it receives
 * playback, click, sound and visibility callbacks. startAd takes the AdConfiguration, starts a
 * background Runner and hands the media URL to the VideoView. Every 100 ms the Runner posts
 * process() to the thread that first started it. process() compares on-screen position with the
 * last known viewability to pause or resume, then onTimeUpdate sends VAST progress events. reset()
 * stops the loop and clears the configuration, so startAd can load again.
 */
package com.nordelin.ads;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordelin.ads.vast.VastEventState;
import com.nordelin.common.AsyncTasks;
import com.nordelin.common.HttpGetImageViewBitmapTask;
import com.nordelin.common.Log;
import com.nordelin.common.SpriteImageLoader;
import com.nordelin.common.SpriteImageView;
import com.nordelin.common.VideoView;
import com.nordelin.common.util.DeviceUtils;
import com.nordelin.common.util.Strings;
import com.nordelin.common.util.Views;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AdView extends FrameLayout implements VideoView.VideoViewListener {

    private Context mContext;

    // views
    private ImageView mSoundOffButton;
    private ImageView mSoundOnButton;
    private ImageView mCloseButton;
    private ImageView mReplayButton;
    private ImageView mCompletionReplayButton;
    private ImageView mEndCreditImage;
    /**
     * Null when the listener asks for the equalizer to be hidden; showEndCredits and
     * hideEndCredits check it before use.
     */
    private SpriteImageView imgEqualizer;
    private TextView mLinkText;

    private VideoView mVideoView;

    // state
    private boolean mIsViewable;
    /**
     * Last sound state set by mute or unmute; hideEndCredits uses it to choose which of the two
     * sound buttons comes back.
     */
    private boolean mSoundEnabled;

    // listener
    private AdViewListener mAdManager;
    /**
     * Null until startAd succeeds and again after reset. startAd only loads while it is null, so
     * it also marks whether the ad has started. play, pause, mute, unmute and the VideoView
     * callbacks read it directly, so they assume startAd has run.
     */
    private AdConfiguration mAdConfiguration;

    // settings
    private boolean mCloseButtonHidden;
    /**
     * Both flags start true in init. When one is false, hideLinkText or hideCloseButton leaves
     * that view visible once it has been shown.
     */
    private boolean mLinkTextHidden;

    /**
     * Background ticker that drives process(); it holds this view only through a weak reference.
     */
    private final Runner videoLoop = new Runner(this);

    /**
     * The only constructor that sets the listener and builds the child views. If the listener is
     * already ready, playback starts at once; otherwise startAd must be called later.
     */
    public AdView(AdViewListener manager, Context context) {
        super(context);
        mContext = context;
        mAdManager = manager;
        init();

        if (mAdManager.isReady()) {
            startAd();
        }
    }

    /**
     * Always throws, so the view cannot be built from a context alone.
     */
    public AdView(Context context) {
        super(context);
        throw new AndroidRuntimeException("Default constructor cannot use.");
    }

    /**
     * Inflation constructor: it sets no listener and calls neither init nor startAd.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        initWithAttrs(context, attrs);
    }

    /**
     * Same as the two-argument inflation constructor, with a default style attribute.
     */
    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;

        initWithAttrs(context, attrs);
    }

    // properties
    public boolean isCloseButtonHidden() {
        return mCloseButtonHidden;
    }

    /**
     * Only affects later calls to hideCloseButton; it does not change the button's current
     * visibility.
     */
    public void setCloseButtonHidden(boolean closeButtonHidden) {
        mCloseButtonHidden = closeButtonHidden;
    }

    public boolean isLinkTextHidden() {
        return mLinkTextHidden;
    }

    /**
     * Only affects later calls to hideLinkText; it does not change the current visibility.
     */
    public void setLinkTextHidden(boolean linkTextHidden) {
        mLinkTextHidden = linkTextHidden;
    }

    /**
     * Builds the children in drawing order, from the video at the bottom to the controls on top.
     * Image assets load in the background into each ImageView. Needs mAdManager set first, because
     * it reads the colour, sizes and enable switches from it.
     */
    private void init() {
        mIsViewable = false;
        mLinkTextHidden = true;
        mCloseButtonHidden = true;

        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setBackgroundColor(mAdManager.getBackgroundColor());
        // Children cannot take focus, so focus stays on this frame.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        // video
        mVideoView = new VideoView(mContext);
        mVideoView.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        mVideoView.setVideoViewListener(this);

        // With click actions disabled, taps on the video do nothing.
        if (!mAdManager.isClickActionDisabled()) {
            mVideoView.setOnClickListener(new OnClickAdListener());
        }

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        addView(mVideoView, layoutParams);

        // completion replay button
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // These full-size, centred params are shared by the completion replay image and the
        // end-credit image.
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        mCompletionReplayButton = new ImageView(mContext);
        mCompletionReplayButton.setVisibility(View.INVISIBLE);
        mCompletionReplayButton.setBackgroundColor(Color.TRANSPARENT);
        mCompletionReplayButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mCompletionReplayButton.setOnClickListener(new OnReplayListener());

        addView(mCompletionReplayButton, lp);

        // The play icon loads in the background; until it arrives the button shows nothing.
        AsyncTasks.safeExecuteOnExecutor(new HttpGetImageViewBitmapTask(mCompletionReplayButton), "http://cdn.videoads.example/ui/uvat-2.x/play.png");

        // end credit image
        mEndCreditImage = new ImageView(mContext);
        mEndCreditImage.setVisibility(View.INVISIBLE);
        mEndCreditImage.setBackgroundColor(Color.TRANSPARENT);

        // Added after the completion replay image, so the end-credit image draws above it when
        // both are visible.
        addView(mEndCreditImage, lp);

        // link text
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        // Padding in pixels is the base padding times the screen density, floored. For example, a
        // base of 4 at density 2.0 gives 8 px.
        int padding = (int)Math.floor(Const.BASE_PADDING_PIX * displayMetrics.density);

        mLinkText = new TextView(mContext);
        mLinkText.setId((new SecureRandom()).nextInt());
        mLinkText.setTextColor(Color.WHITE);
        mLinkText.setTextSize(12);
        // Horizontal padding is twice the vertical padding.
        mLinkText.setPadding(padding * 2, padding, padding * 2, padding);
        mLinkText.setGravity(Gravity.CENTER);
        mLinkText.setVisibility(View.INVISIBLE);

        // Half-transparent black rounded box with a 1 px white outline, drawn behind the link
        // text.
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(Color.argb(128, 0, 0, 0));
        gd.setStroke(1, Color.WHITE);
        gd.setCornerRadius(7.5f);

        mLinkText.setBackgroundDrawable(gd);
        // Tapping the link text reports a click-through, which is separate from the plain click on
        // the video.
        mLinkText.setOnClickListener(new OnClickThroughAdListener());

        LayoutParams ltl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ltl.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        ltl.setMargins(padding, padding, padding, padding);

        addView(mLinkText, ltl);

        // close button
        int baseControlSize = mAdManager.getBaseControlSize();

        // All small controls share one base size from the listener; createImageButton adds 5 and
        // scales the result by density.
        mCloseButton = createImageButton(
                baseControlSize,
                baseControlSize,
                Gravity.TOP | Gravity.END,
                "http://cdn.videoads.example/ui/uvat-2.x/close.png");
        // Stays hidden until the skip offset is passed; only showCloseButton, called from
        // onThroughSkipOffset, reveals it.
        mCloseButton.setVisibility(View.INVISIBLE);
        mCloseButton.setOnClickListener(new OnCloseListener());

        addView(mCloseButton);

        // replay button
        mReplayButton = createImageButton(
                baseControlSize,
                baseControlSize,
                Gravity.BOTTOM | Gravity.START,
                "http://cdn.videoads.example/ui/uvat-2.x/replay.png");

        // The replay button is always built but only added when enabled. showEndCredits and
        // hideEndCredits still toggle its visibility either way.
        if (mAdManager.isReplayButtonEnabled()) {
            mReplayButton.setVisibility(View.INVISIBLE);
            mReplayButton.setOnClickListener(new OnReplayListener());

            addView(mReplayButton);
        }

        // sound off button
        mSoundOffButton = createImageButton(
                baseControlSize,
                baseControlSize,
                Gravity.BOTTOM | Gravity.START,
                "http://cdn.videoads.example/ui/uvat-2.x/soundon.png");

        // sound on button
        mSoundOnButton = createImageButton(
                baseControlSize,
                baseControlSize,
                Gravity.BOTTOM | Gravity.START,
                "http://cdn.videoads.example/ui/uvat-2.x/soundoff.png");

        // Both sound buttons sit in the bottom-start corner with the replay button.
        // mSoundOffButton is shown while sound plays and mutes on tap; mSoundOnButton is shown
        // while muted and unmutes on tap.
        if (mAdManager.isSoundButtonEnabled()) {
            mSoundOffButton.setVisibility(View.INVISIBLE);
            mSoundOffButton.setOnClickListener(new OnSoundOffListener());

            addView(mSoundOffButton);

            mSoundOnButton.setVisibility(View.INVISIBLE);
            mSoundOnButton.setOnClickListener(new OnSoundOnListener());

            addView(mSoundOnButton);
        }

        if(!mAdManager.isEqualizerHidden()) {
            // equalize animation
            imgEqualizer = new SpriteImageView(mContext);
            imgEqualizer.setSpriteSheetConfig(8, 200, 100);

            SpriteImageLoader imgLoader = new SpriteImageLoader(imgEqualizer);
            imgLoader.execute("http://cdn.videoads.example/ui/uvat-2.x/equalizer.png");

            float density = mContext.getResources().getDisplayMetrics().density;
            // A 20 dp square, so 60 px at density 3.0. It shares the bottom-right corner with the
            // link text, and showEndCredits hides it when the link text may appear.
            LayoutParams lpImgEq = new LayoutParams(Math.round(density * 20), Math.round(density * 20));
            lpImgEq.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            imgEqualizer.setLayoutParams(lpImgEq);

            addView(imgEqualizer, lpImgEq);
        }
    }

    /**
     * Empty, so inflated views get no setup.
     */
    private void initWithAttrs(Context context, AttributeSet attrs) {
    }

    // start ads
    public void startAd() {

        // Loads and starts the ad at most once per reset. It does nothing until the listener is
        // ready, or while a configuration is already held. Any exception while reading the
        // configuration or starting playback goes to failed(), which resets and reports
        // UNSPECIFIED.
        Log.d(this.toString() + ": startAd");

        // ads is not loaded yet.
        if (mAdManager.isReady() && mAdConfiguration == null) {

            try {

                mAdConfiguration = mAdManager.getAdConfiguration();

                // end credit image
                if (!Strings.isNullOrEmpty(mAdConfiguration.getVastAd().getEndCreditImageUrl())) {
                    AsyncTasks.safeExecuteOnExecutor(new HttpGetImageViewBitmapTask(mEndCreditImage), mAdConfiguration.getVastAd().getEndCreditImageUrl());
                }

                // link text
                if (!Strings.isNullOrEmpty(mAdConfiguration.getVastAd().getLinkText())) {
                    mLinkText.setText(mAdConfiguration.getVastAd().getLinkText());
                }

                // The loop starts before the URL is set. This works because process() waits on
                // isReady and onTimeUpdate only acts while the video is playing.
                videoLoop.start();

                // play
                mVideoView.setVideoURL(mAdConfiguration.getVastAd().getBestMediaFileUrl());
            }
            catch (Exception e) {
                failed(ErrorCode.UNSPECIFIED, e);
            }
        }
    }

    /**
     * Stops the video, resets, detaches this view from its parent, then notifies onClose. The
     * close button is the only caller shown.
     */
    public void close() {

        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }

        reset();

        // remove this view from parent
        Views.removeFromParent(this);

        // call onClose listener
        mAdManager.onClose();
    }

    // reset adview
    public void reset() {

        // Returns to the state before start without removing or rehiding any views. Afterwards
        // mAdConfiguration is null, so startAd can load again. The loop thread is dropped, so the
        // next start builds a new one.
        Log.d(this.toString() + ": reset");

        // stop loop thread
        videoLoop.stop();

        // stop playing
        mVideoView.stopPlayback();

        // reset viewability flag
        mIsViewable = false;

        // reset vast ad object
        mAdConfiguration = null;
    }

    /**
     * Resets before reporting, so the listener sees a stopped view when onFailedToPlayAd arrives.
     */
    private void failed(ErrorCode error, Throwable e) {
        Log.e(error, e);

        reset();

        // call listener
        mAdManager.onFailedToPlayAd(error);
    }

    /**
     * One tick of the loop, run on the handler's thread. Viewability callbacks fire only on a
     * change: a false-to-true flip calls onInView once, and later ticks with the same result do
     * nothing until it flips back.
     */
    private void process() {
        if (mAdManager.isReady()) {

            // check viewability
            boolean viewable = getViewability();
            if (viewable != mIsViewable) {
                if (viewable) {
                    onInView();
                }
                else {
                    onOutView();
                }
            }

            // Progress is checked on every tick, whether or not viewability changed.
            onTimeUpdate();
        }
    }

    /**
     * Clears the end credits, then starts the video if it is not already playing. A position above
     * 0 is reported to the VAST ad as a resume; at 0 no resume is sent.
     */
    public void play() {

        hideEndCredits();

        if (mVideoView != null && !mVideoView.isPlaying()) {

            // notify resume event
            if (mVideoView.getCurrentPosition() > 0) {
                mAdConfiguration.getVastAd().resume();
            }

            mVideoView.start();

            // call listener
            if (mAdManager != null) {
                mAdManager.onPlaying();
            }
        }
    }

    public void pause() {

        // Only a playing video is paused and reported, so a second call in a row sends no second
        // pause event.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();

            // notify pause
            mAdConfiguration.getVastAd().pause();
        }
    }

    /**
     * Swaps the sound buttons, sets full volume, reports unmute to the VAST ad and to the
     * listener, and stores the state for hideEndCredits. Needs mAdConfiguration, so it only works
     * after startAd.
     */
    public void unmute() {

        mSoundOnButton.setVisibility(View.INVISIBLE);
        mSoundOffButton.setVisibility(View.VISIBLE);

        mVideoView.setVolume(1, 1);

        // notify unmute
        mAdConfiguration.getVastAd().unmute();
        mAdManager.onUnmute();

        mSoundEnabled = true;
    }

    /**
     * Mirror of unmute: shows the sound-on button, sets the volume to zero and reports mute.
     */
    public void mute() {

        mSoundOnButton.setVisibility(View.VISIBLE);
        mSoundOffButton.setVisibility(View.INVISIBLE);

        mVideoView.setVolume(0, 0);

        // notify mute
        mAdConfiguration.getVastAd().mute();
        mAdManager.onMute();

        mSoundEnabled = false;
    }

    // replay
    private void replay() {

        // Acts only when the video is stopped, for example after completion. It restarts from 0,
        // rewinds the VAST ad and sets its event state to IMPRESSION before telling the listener,
        // then hides the end credits.
        if (mVideoView != null && !mVideoView.isPlaying()) {
            mVideoView.pause();
            mVideoView.seekTo(0);
            mVideoView.start();

            mAdConfiguration.getVastAd().rewind();

            mAdConfiguration.getVastAd().setVastEventState(VastEventState.IMPRESSION);

            // call listener
            mAdManager.onReplay();

            // hide endcredits
            hideEndCredits();
        }
    }

    // when video view has prepared.
    @Override
    public void onPrepared() {
        // Called by VideoView when the media is ready. Applies the placement's initial sound
        // setting and seeks to the VAST ad's stored position. It then forces mIsViewable to false,
        // so the process() call that follows treats the view as newly visible and fires onInView
        // if it is on screen.
        Log.d(this.toString() + ": onPrepared");

        // initial sound state from placement info
        if (mAdConfiguration.getPlacementInfo().isSoundEnabled()) {
            unmute();
        }
        else {
            mute();
        }

        mVideoView.seekTo(mAdConfiguration.getVastAd().getSeekTo());

        mIsViewable = false;

        process();
    }

    // when finished video playing
    @Override
    public void onCompletion() {
        // onThroughSkipOffset is called at the end, so the close button can appear even when the
        // ad finished before its skip offset was crossed.
        Log.d(this.toString() + ": onCompletion");

        if (mAdConfiguration.getVastAd().compareStateNext(VastEventState.COMPLETE)) {
            mAdConfiguration.getVastAd().complete();
        }

        mAdManager.onCompletion();

        // show end credits
        showEndCredits();

        onThroughSkipOffset();
    }

    @Override
    public void onAvailable() {
        Log.d(this.toString() + ": onAvailable");
    }

    @Override
    public void onError() {
        // Any VideoView error becomes an UNSPECIFIED failure with no exception attached.
        Log.d(this.toString() + ": onError");

        failed(ErrorCode.UNSPECIFIED, null);
    }

    // loop
    private void onTimeUpdate() {

        // Runs on every tick while the video is playing. The skip-offset timing comes from the
        // VAST ad, while onThroughSkipOffset itself checks the placement's skip offset.
        if (mVideoView != null && mVideoView.isPlaying()) {

            float duration = mVideoView.getDuration();
            float currentPosition = mVideoView.getCurrentPosition();
            // Fraction of the video played. For example, 12000 of 30000 gives 0.4, which passes
            // the first-quartile test and fails the midpoint test.
            float percentile = (currentPosition / duration);

            // when through skip offset
            if (!mAdConfiguration.getVastAd().wasThroughSkipOffset() && currentPosition > mAdConfiguration.getVastAd().getSkipOffset()) {
                onThroughSkipOffset();
            }

            // check vast state and invoke state changed event
            if (mAdConfiguration.getVastAd().compareStateNext(VastEventState.START) && currentPosition > 1000) {

                // Impressions and start are sent together, before the listener's onStart.
                mAdConfiguration.getVastAd().impressions();
                mAdConfiguration.getVastAd().start();

                // onStart
                mAdManager.onStart();

            } else if (mAdConfiguration.getVastAd().compareStateNext(VastEventState.FIRST_QUARTILE) && percentile > 0.25) {

                // The tests form an else-if chain, so each tick sends at most one of these events.
                mAdConfiguration.getVastAd().firstQuartile();

            } else if (mAdConfiguration.getVastAd().compareStateNext(VastEventState.MIDPOINT) && percentile > 0.5) {

                mAdConfiguration.getVastAd().midpoint();

            } else if (mAdConfiguration.getVastAd().compareStateNext(VastEventState.THIRD_QUARTILE) && percentile > 0.75) {

                mAdConfiguration.getVastAd().thirdQuartile();
            }
        }
    }

    /**
     * Shows the close button and notifies the listener only when the placement's skip offset is
     * above -1. The VAST ad is marked as past its offset either way, so onTimeUpdate stops calling
     * this.
     */
    private void onThroughSkipOffset() {

        // close button
        if (mAdConfiguration.getPlacementInfo().getSkipOffset() > -1) {

            // reveal close button
            showCloseButton();

            // call back onThroughSkipOffset
            mAdManager.onThroughSkipOffset();
        }

        mAdConfiguration.getVastAd().setWasThroughSkipOffset(true);
    }

    // on in view
    private void onInView() {

        // Resumes playback only while COMPLETE is still the next VAST state, so scrolling a
        // finished ad back into view does not restart it. The in-view event is sent in both cases.
        mIsViewable = true;

        if (mAdConfiguration != null && mAdConfiguration.getVastAd() != null) {

            // hide end credits
            if (mAdConfiguration.getVastAd().compareStateNext(VastEventState.COMPLETE)) {
                play();
            }

            mAdConfiguration.getVastAd().inView();
        }
    }

    // on out view
    private void onOutView() {

        // Sets the flag to false first, so the next visible tick triggers onInView again.
        mIsViewable = false;

        if (mAdConfiguration != null && mAdConfiguration.getVastAd() != null) {

            pause();

            mAdConfiguration.getVastAd().outView();
        }
    }

    /**
     *
     * @param visibility
     * <code>GONE</code>,
     * <code>INVISIBLE<code/>
     * <code>VISIBLE</code>
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {

        Log.d(this.toString() + ": onWindowVisibilityChanged:" + visibility);

        super.onWindowVisibilityChanged(visibility);

        // An AdView inflated from a layout has no listener and no video, so it does nothing.
        if (mAdManager == null) {
            return;
        }

        // adview is visible
        if (visibility == View.VISIBLE) {

            // call listener
            mAdManager.onAdViewVisible();

        }
        else {
            // Any state other than VISIBLE resets, which stops the loop and drops the
            // configuration. Becoming visible again does not restart anything here; startAd must
            // be called again.
            reset();

            // call listener
            mAdManager.onAdViewInvisible();
        }
    }

    // display end credits.
    private void showEndCredits() {

        // Puts the replay button in place of the sound buttons in the shared bottom-start corner
        // and shows the full-size replay image. The end-credit image and link text appear only
        // when the VAST ad provides them.
        mReplayButton.setVisibility(View.VISIBLE);
        mSoundOnButton.setVisibility(View.INVISIBLE);
        mSoundOffButton.setVisibility(View.INVISIBLE);
        mCompletionReplayButton.setVisibility(View.VISIBLE);

        // hide equalizer
        if (imgEqualizer != null) {
            imgEqualizer.hide();
        }

        if (mAdConfiguration.getVastAd() != null) {
            // end credit image
            if (!Strings.isNullOrEmpty(mAdConfiguration.getVastAd().getEndCreditImageUrl())) {
                mEndCreditImage.setVisibility(View.VISIBLE);
            }

            // link text
            if (!Strings.isNullOrEmpty(mAdConfiguration.getVastAd().getLinkText())) {
                showLinkText();
            }
        }
    }

    // hide end credits.
    private void hideEndCredits() {

        // Reverses showEndCredits and brings back the sound button that matches mSoundEnabled. The
        // link text stays visible when link hiding is turned off.
        mReplayButton.setVisibility(View.INVISIBLE);
        mCompletionReplayButton.setVisibility(View.INVISIBLE);

        // show equalizer
        if (imgEqualizer != null) {
            imgEqualizer.show();
        }

        if (mEndCreditImage != null) {
            mEndCreditImage.setVisibility(View.INVISIBLE);
        }

        if (mLinkText != null) {
            hideLinkText();
        }

        if (mSoundEnabled) {
            mSoundOffButton.setVisibility(View.VISIBLE);
        }
        else {
            mSoundOnButton.setVisibility(View.VISIBLE);
        }
    }

    public void showLinkText() {

        if (mLinkText != null) {
            mLinkText.setVisibility(View.VISIBLE);
        }
    }

    public void hideLinkText() {

        if (mLinkTextHidden && mLinkText != null) {
            mLinkText.setVisibility(View.INVISIBLE);
        }
    }

    public void showCloseButton() {
        mCloseButton.setVisibility(View.VISIBLE);
    }

    public void hideCloseButton() {
        if (mCloseButtonHidden) {
            mCloseButton.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Counts the view as viewable when its window is visible and its centre, shifted by the
     * content view's offset in the window, lies strictly inside the device dimensions. It casts
     * the context to Activity, so the view must be created with an Activity context or this throws
     * ClassCastException.
     */
    private boolean getViewability() {

        boolean isVisible = false;

        if (getWindowVisibility() != View.VISIBLE) return isVisible;

        int rootX = 0;
        int rootY = 0;

        Activity activity = (Activity) getContext();
        View decorView = activity.getWindow().getDecorView();
        ViewGroup contentView = decorView.findViewById(android.R.id.content);

        if (contentView != null) {
            // getLocationInWindow overwrites both starting values, putting x in slot 0 and y in
            // slot 1.
            int[] contentViewLoc = new int[] { contentView.getTop(), contentView.getLeft() };
            contentView.getLocationInWindow(contentViewLoc);
            rootX = contentViewLoc[0];
            rootY = contentViewLoc[1];
        }

        // get adview location
        int[] loc = new int[] { getTop(), getLeft() };
        getLocationInWindow(loc);
        int x = loc[0];
        int y = loc[1];

        // get screen dimensions
        Point dimensions = DeviceUtils.getDeviceDimensions(mContext);
        int screenWidth = dimensions.x;
        int screenHeight = dimensions.y;

        // get view dimensions
        int width = getWidth();
        // Example: a 400x300 view at (100, 500) with a content offset of (0, 75) on a 1080x1920
        // screen has its centre at (300, 650). Since 650-75 > 0, 300 > 0, 650+75 < 1920 and 300 <
        // 1080, the view is viewable.
        int height = getHeight();

        // check that the view's center is on screen
        isVisible = (((y + height / 2 - rootY) > 0) &&
                ((x + width / 2 - rootX) > 0) &&
                ((y + height / 2 + rootY) < screenHeight) &&
                ((x + width / 2 + rootX) < screenWidth));

        return isVisible;
    }

    /**
     * Builds a transparent, padded ImageView with Const.CONTROL_UI_OPACITY alpha and loads its
     * icon in the background. Its size is (size + 5) dp, so size 40 at density 2.0 gives 90 px.
     * The caller adds the button to the layout and sets its listener.
     */
    private ImageView createImageButton(int width, int height, int gravity, String src) {

        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();

        int w = (int)((width + 5) * displayMetrics.density);
        int h = (int)((height + 5) * displayMetrics.density);
        int padding = (int)Math.floor(Const.BASE_PADDING_PIX * displayMetrics.density);

        ImageView button = new ImageView(mContext);
        button.setAlpha(Const.CONTROL_UI_OPACITY);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(padding, padding, padding, padding);

        LayoutParams lp = new LayoutParams(w, h);
        lp.gravity = gravity;

        button.setLayoutParams(lp);

        AsyncTasks.safeExecuteOnExecutor(new HttpGetImageViewBitmapTask(button), src);

        return button;
    }

    /**
     * Polling loop on a plain thread that posts process() every 100 ms to its handler. process()
     * therefore runs on the thread that first called start(), not on the worker thread. The loop
     * ends when stopped or when the AdView has been garbage-collected.
     */
    private static class Runner implements Runnable {

        private volatile Thread thread = null;
        private Handler handler = null;
        /**
         * The loop checks both running and thread, and a change to either one ends it.
         */
        volatile boolean running = false;
        private WeakReference<AdView> self;

        public Runner(AdView adView) {
            self = new WeakReference<AdView>(adView);
        }

        /**
         * A Thread can be started only once. Starting it again throws IllegalThreadStateException,
         * which is swallowed. running is set before the thread starts, so its loop does not see a
         * stale false and end at once. stop() drops the thread so the next start() builds a new
         * one, and a thread that is no longer the current one ends its loop.
         */
        public void start() {
            if (thread == null) {
                thread = new Thread(this);
            }

            if (handler == null) {
                // Handler() binds to the calling thread's Looper, so the first start() must come
                // from a thread that has one.
                handler = new Handler();
            }

            try {
                running = true;
                thread.start();
            } catch (IllegalThreadStateException ignore) {
            }
        }

        public void stop() {
            running = false;
            thread = null;
        }

        @Override
        public void run() {
            while (running && thread == Thread.currentThread()) {
                final AdView adView = self.get();

                // Once the view has been collected, the loop stops itself.
                if (adView == null) {
                    stop();
                    break;
                }

                // The posted task captures adView strongly, which keeps the view alive until the
                // handler runs the task.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adView == null) {
                            return;
                        }

                        adView.process();
                    }
                });

                try {
                    // Tasks are posted without waiting for them to run, so a busy handler thread
                    // can collect several queued process() calls.
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

    /**
     * Plain tap on the video; ignored until the listener is ready.
     */
    private class OnClickAdListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Log.d(this.toString() + ": onClick");

            // call listener
            if (mAdManager.isReady()) {
                mAdManager.onClick();
            }
        }
    }

    /**
     * Tap on the link text, reported as a click-through once the listener is ready.
     */
    private class OnClickThroughAdListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Log.d(this.toString() + ": onClick");

            if (mAdManager.isReady()) {
                mAdManager.onClickThrough();
            }
        }
    }

    private class OnCloseListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Log.d(this.toString() + ": onClick");

            close();
        }
    }

    private class OnSoundOnListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Log.d(this.toString() + ": onClick");
            unmute();
        }
    }

    private class OnSoundOffListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Log.d(this.toString() + ": onClick");
            mute();
        }
    }

    /**
     * Shared by the replay button and the full-size completion replay image.
     */
    private class OnReplayListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Log.d(this.toString() + ": onClick");

            replay();
        }
    }
}

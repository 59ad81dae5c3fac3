/*
 * Holds one parsed VAST ad: its metadata, tracking URLs, media file URLs, interaction flags and
 * playback state. The tracking methods send an asynchronous HTTP GET for each URL in the matching
 * list and do not wait for the result. The milestone methods (impressions, start, the quartiles,
 * complete) also move mVastEventState forward, and compareStateNext lets a caller check whether a
 * milestone is still ahead of the current state. reset, which the constructor calls, restores only
 * the playback state. A skip offset given as a percentage is worked out from the duration.
 */
package com.nordelin.ads.vast;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AndroidRuntimeException;

import com.nordelin.ads.ErrorCode;
import com.nordelin.common.AsyncTasks;
import com.nordelin.common.HttpGetTask;
import com.nordelin.common.Log;
import com.nordelin.common.util.Strings;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class VastAd implements Serializable {
  /*
   * VAST properties
   */
  private String vastVersion;
  private String adId;
  private String adSystem;
  private String adTitle;
  private String description;
  private String advertiser;
  private String creativeId;
  private String durationString;
  private String skipOffsetString;
  
  /*
   * VASTTracking URLS
   */
  private ArrayList<URL> impressions = new ArrayList<URL>(); 
  /**
   * Keyed by VastTrackingEvent.toString(), which is the key trackEvent looks up, so keys must
   * match that text exactly; an event with no entry sends nothing.
   */
  private HashMap<String, ArrayList<URL>> trackingEvents = new HashMap<String, ArrayList<URL>>();
  /**
   * Kept as a String and turned into a Uri only inside clickThrough(Context); null means there is
   * no redirect.
   */
  private String clickThrough;
  private ArrayList<URL> clickTrackings = new ArrayList<URL>(); 
  private ArrayList<URL> errors = new ArrayList<URL>();
  /*
   * VAST Media Files
   */
  private ArrayList<MediaFile> mediaFiles = new ArrayList<MediaFile>();
  /**
   * The disk URL takes precedence over the network URL in getBestMediaFileUrl.
   */
  private String bestMediaFileDiskUrl;
  private String bestMediaFileNetworkUrl;  

  /*
   * VAST interaction extensions
   */
  private boolean loopEnabled;
  private boolean fullscreenEnabled;
  private boolean autoRedirectEnabled;
  private boolean adTitleEnabled;
  private String linkText;
  private String endCreditImageUrl;
  
  /*
   * VAST event extensions
   */
  private HashMap<String, ArrayList<URL>> trackingEventExtensions = new HashMap<String, ArrayList<URL>>();
  
  /*
   * VAST video extensions
   */
  private String digestMediaFileDiskUrl;
  /**
   * Same precedence as the best media file: getDigestMediaFileUrl returns the disk URL when it is
   * set.
   */
  private String digestMediaFileNetworkUrl;
  
  /*
   * VAST state info
   */
  private int seekTo;
  /**
   * Compared by enum declaration order in compareStateNext, so the order of the VastEventState
   * constants decides which state counts as later.
   */
  private VastEventState mVastEventState;
  /**
   * Changed only through its setter and cleared by reset; nothing else in this class reads it.
   */
  private boolean mWasThroughSkipOffset;
  
  public static final String EXT_INTERACTION_LOOP_TYPE ="loop";
  public static final String EXT_INTERACTION_FULLSCREEN_TYPE ="fullscreen";
  public static final String EXT_INTERACTION_AUTO_REDIRECT_TYPE ="autoredirect";
  public static final String EXT_INTERACTION_AD_TITLE_TYPE = "adtitle";
  public static final String EXT_INTERACTION_LINK_TEXT_TYPE = "linktext";
  
  public static final String EXT_RESOURCE_END_CREDIT_IMAGE_TYPE = "end_credit_image";
  public static final String EXT_RESOURCE_DIGEST_MEDIAFILE_TYPE = "digest";

  /**
   * Calling reset here gives mVastEventState a value; without it the field would be null and
   * compareStateNext would throw a NullPointerException.
   */
  public VastAd() {
    reset();  
  }
  

  public String getVastVersion() {
    return vastVersion;
  }

  public void setVastVersion(String vastVersion) {
    this.vastVersion = vastVersion;
  }

  public String getAdId() {
    return adId;
  }

  public void setAdId(String adId) {
    this.adId = adId;
  }

  public String getAdSystem() {
    return adSystem;
  }

  public void setAdSystem(String adSystem) {
    this.adSystem = adSystem;
  }

  public String getAdTitle() {
    return adTitle;
  }

  public void setAdTitle(String adTitle) {
    this.adTitle = adTitle;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getAdvertiser() {
    return advertiser;
  }

  public void setAdvertiser(String advertiser) {
    this.advertiser = advertiser;
  }

  public String getCreativeId() {
    return creativeId;
  }

  public void setCreativeId(String creativeId) {
    this.creativeId = creativeId;
  }

  public String getDurationString() {
    return durationString;
  }

  public void setDurationString(String durationString) {
    this.durationString = durationString;
  }

  public String getSkipOffsetString() {
    return skipOffsetString;
  }

  public void setSkipOffsetString(String skipOffsetString) {
    this.skipOffsetString = skipOffsetString;
  }

  public ArrayList<URL> getImpressions() {
    return impressions;
  }

  public void setImpressions(ArrayList<URL> impressions) {
    this.impressions = impressions;
  }

  public HashMap<String, ArrayList<URL>> getTrackingEvents() {
    return trackingEvents;
  }

  public void setTrackingEvents(HashMap<String, ArrayList<URL>> trackingEvents) {
    this.trackingEvents = trackingEvents;
  }

  public String getClickThrough() {
    return clickThrough;
  }

  public void setClickThrough(String clickThrough) {
    this.clickThrough = clickThrough;
  }

  public ArrayList<URL> getClickTrackings() {
    return clickTrackings;
  }

  public void setClickTrackings(ArrayList<URL> clickTrackings) {
    this.clickTrackings = clickTrackings;
  }

  public ArrayList<URL> getErrors() {
    return errors;
  }

  public void setErrors(ArrayList<URL> errors) {
    this.errors = errors;
  }

  public ArrayList<MediaFile> getMediaFiles() {
    return mediaFiles;
  }

  public void setMediaFiles(ArrayList<MediaFile> mediaFiles) {
    this.mediaFiles = mediaFiles;
  }

  public String getBestMediaFileDiskUrl() {
    return bestMediaFileDiskUrl;
  }

  public void setBestMediaFileDiskUrl(String bestMediaFileDiskUrl) {
    this.bestMediaFileDiskUrl = bestMediaFileDiskUrl;
  }

  public String getBestMediaFileNetworkUrl() {
    return bestMediaFileNetworkUrl;
  }

  public void setBestMediaFileNetworkUrl(String bestMediaFileNetworkUrl) {
    this.bestMediaFileNetworkUrl = bestMediaFileNetworkUrl;
  }
  
  /**
   * Prefers the downloaded copy and falls back to the network URL; returns null when neither has
   * been set.
   */
  public String getBestMediaFileUrl() {
    if( bestMediaFileDiskUrl != null ) {
      return bestMediaFileDiskUrl;
    }
    return bestMediaFileNetworkUrl;
  }
  
  public HashMap<String, ArrayList<URL>> getTrackingEventExtensions() {
    return trackingEventExtensions;
  }

  public void setTrackingEventExtensions(HashMap<String, ArrayList<URL>> trackingEventExtensions) {
    this.trackingEventExtensions = trackingEventExtensions;
  }
  
  public void setEndCreditImageUrl(String endCreditImageUrl) {
    this.endCreditImageUrl = endCreditImageUrl;
  }
  
  public String getDigestMediaFileDiskUrl() {
    return digestMediaFileDiskUrl;
  }
  
  public void setDigestMediaFileDiskUrl(String digestMediaFileDiskUrl) {
    this.digestMediaFileDiskUrl = digestMediaFileDiskUrl;
  }

  public String getDigestMediaFileNetworkUrl() {
    return digestMediaFileNetworkUrl;
  }
  
  public void setDigestMediaFileNetworkUrl(String digestMediaFileNetworkUrl) {
    this.digestMediaFileNetworkUrl = digestMediaFileNetworkUrl;
  }
  
  /**
   * Same fallback as getBestMediaFileUrl, applied to the digest media file; null when neither URL
   * is set.
   */
  public String getDigestMediaFileUrl() {
    if( digestMediaFileDiskUrl != null ) {
      return digestMediaFileDiskUrl;
    }
    return digestMediaFileNetworkUrl;
  }
  
  public boolean isLoopEnabled() {
    return loopEnabled;
  }

  public void setLoopEnabled(boolean loopEnabled) {
    this.loopEnabled = loopEnabled;
  }
  
  public boolean isFullscreenEnabled() {
    return fullscreenEnabled;
  } 

  public void setFullscreenEnabled(boolean fullscreenEnabled) {
    this.fullscreenEnabled = fullscreenEnabled;
  }
  
  public boolean isAutoRedirectEnabled() {
    return autoRedirectEnabled;
  }
  
  public void setAutoRedirectEnabled(boolean autoRedirectEnabled) {
    this.autoRedirectEnabled = autoRedirectEnabled;
  }

  public boolean isAdTitleEnabled() {
    return adTitleEnabled;
  }

  public void setAdTitleEnabled(boolean adTitleEnabled) {
    this.adTitleEnabled = adTitleEnabled;
  }
  
  public String getLinkText() {
    return linkText;
  }

  public void setLinkText(String linkText) {
    this.linkText = linkText;
  }

  public int getSeekTo() {
    return seekTo;
  }

  public void setSeekTo(int seekTo) {
    this.seekTo = seekTo;
  }
  
  public VastEventState getVastEventState() {
    return mVastEventState;
  }
  
  public void setVastEventState(VastEventState vastEventState) {
    mVastEventState = vastEventState;
  }

  public boolean wasThroughSkipOffset() {
    return mWasThroughSkipOffset;
  }

  public void setWasThroughSkipOffset(boolean wasThroughSkipOffset) {
    mWasThroughSkipOffset = wasThroughSkipOffset;
  }
  
  /**
   * Any exception thrown while parsing is rethrown as an unchecked AndroidRuntimeException whose
   * message contains the raw string, so callers get no checked exception to handle.
   */
  public int getDuration() {
    try {
      return Strings.parseAbsoluteOffset(durationString);
    } catch(Exception e) {
      throw new AndroidRuntimeException("Invalid VAST duration format:" + durationString);
    }
  }
  
  /**
   * Returns an absolute offset as parsed, or a share of getDuration for a percentage value. For
   * example, "25%" with a duration of 40 gives round(40 × 0.25) = 10. Any failure, including an
   * invalid duration, is caught, logged as a server error, and returns 0.
   */
  public int getSkipOffset() {
    try {
      if( Strings.isAbsoluteTracker(skipOffsetString) ) {
        return Strings.parseAbsoluteOffset(skipOffsetString);
      }
      if( Strings.isPercentageTracker(skipOffsetString) ) {
        // Removes the percent sign and turns the number into a fraction, so "50%" becomes 0.5.
        float percentage = Float.parseFloat(skipOffsetString.replace("%", "")) / 100.0f;
        return Math.round(getDuration() * percentage);
      }
      // Thrown inside the try block, so the catch below logs it and the method returns 0 instead
      // of passing the error on.
      throw new AndroidRuntimeException(String.format("Invalid VAST skipoffset format: %s", skipOffsetString));      
    } catch(Exception e) {
      Log.e(ErrorCode.SERVER_ERROR, e);
    }
    return 0;
  }
  
  public String getEndCreditImageUrl() {
    return endCreditImageUrl;
  }
  
  /**
   * Clears only the playback state (event state, seek position and skip flag). URLs, metadata and
   * flags stay as they are, so the same ad can be played again.
   */
  public void reset() {
    mVastEventState = VastEventState.NONE;
    seekTo = 0;
    mWasThroughSkipOffset = false;
  }
  
  /**
   * True only when the current state comes strictly before the given one. For example, a current
   * state of START with MIDPOINT passed gives true, and MIDPOINT with MIDPOINT gives false.
   */
  public boolean compareStateNext(VastEventState vastEventState) {
    return mVastEventState.compareTo(vastEventState) < 0;
  }
  
  /**
   * Sends each impression URL, then the creativeView tracking event, then sets the state to
   * IMPRESSION. Nothing prevents a repeat call, which would send every request again.
   */
  public void impressions() {
    for( URL impression : impressions) {
      // The null argument means nothing handles the response; each request is started and left to
      // run.
      HttpGetTask request = new HttpGetTask(null);
      AsyncTasks.safeExecuteOnExecutor(request, impression);
      Log.d("Tracking impressions: " + impression);
    }
    creativeView();
    mVastEventState = VastEventState.IMPRESSION;
  }
  
  /**
   * Sends only the click-tracking requests and does not open anything; clickThrough calls this
   * before it redirects.
   */
  public void click() {
    for( URL clickTracking : clickTrackings) {
      HttpGetTask request = new HttpGetTask(null);
      AsyncTasks.safeExecuteOnExecutor(request, clickTracking);
      Log.d("Tracking click: " + clickTracking);
    }
  }
  
  /**
   * Tracking is sent first, so it still goes out when there is no clickThrough URL or when
   * startActivity fails.
   */
  public void clickThrough(Context context) {
    click();
    if( clickThrough != null ) {
      Uri uri = Uri.parse(clickThrough);
      Intent i = new Intent(Intent.ACTION_VIEW, uri);
      context.startActivity(i);
      Log.d("Click redirect to: "+ clickThrough);
    }
  }
  
  /**
   * Looks up the URL list by the event's toString and sends one GET per URL. An event with no
   * entry does nothing, and the method returns before the requests finish.
   */
  public void trackEvent(VastTrackingEvent vastTrackingEvent) {
    if( trackingEvents.containsKey(vastTrackingEvent.toString())) {
      ArrayList<URL> vastEvents = trackingEvents.get(vastTrackingEvent.toString());
      for (URL vastEvent : vastEvents) {
        HttpGetTask request = new HttpGetTask(null);
        AsyncTasks.safeExecuteOnExecutor(request, vastEvent);
        Log.d("Tracking " + vastTrackingEvent.toString() + " : " + vastEvent);
      }
    }
  }
  
  /**
   * Called only from impressions, so creativeView tracking is always sent together with the
   * impressions.
   */
  private void creativeView() {
    trackEvent(VastTrackingEvent.CREATIVE_VIEW);
  }
  
  /**
   * The milestone methods send their tracking before they update mVastEventState. They do not
   * check the current state, so a caller must use compareStateNext to avoid sending the same
   * milestone twice.
   */
  public void start() {
    trackEvent(VastTrackingEvent.START);
    mVastEventState = VastEventState.START;
  }
  
  public void firstQuartile() {
    trackEvent(VastTrackingEvent.FIRST_QUARTILE);
    mVastEventState = VastEventState.FIRST_QUARTILE;
  }
  
  public void midpoint() {
    trackEvent(VastTrackingEvent.MIDPOINT);
    mVastEventState = VastEventState.MIDPOINT;
  }
  
  public void thirdQuartile() {
    trackEvent(VastTrackingEvent.THIRD_QUARTILE);
    mVastEventState = VastEventState.THIRD_QUARTILE;
  }
  
  public void complete() {
    trackEvent(VastTrackingEvent.COMPLETE);
    mVastEventState = VastEventState.COMPLETE;
  }
  
  /**
   * From here on the events only send tracking and leave mVastEventState unchanged, so they may be
   * sent any number of times.
   */
  public void mute() {
    trackEvent(VastTrackingEvent.MUTE);
  }
  
  public void unmute() {
    trackEvent(VastTrackingEvent.UNMUTE);
  }
  
  public void pause() {
    trackEvent(VastTrackingEvent.PAUSE);
  }
  
  public void rewind() {
    trackEvent(VastTrackingEvent.REWIND);
  }
  
  public void resume() {
    trackEvent(VastTrackingEvent.RESUME);
  }
  
  public void fullscreen() {
    trackEvent(VastTrackingEvent.FULLSCREEN);
  }
  
  public void exitFullscreen() {
    trackEvent(VastTrackingEvent.EXIT_FULLSCREEN);
  }
  
  public void expand() {
    trackEvent(VastTrackingEvent.EXPAND);
  }
  
  public void collapse() {
    trackEvent(VastTrackingEvent.COLLAPSE);
  }
  
  public void acceptInvitationLinear() {
    trackEvent(VastTrackingEvent.ACCEPT_INVITATION_LINEAR);
  }
  
  public void closeLinear() {
    trackEvent(VastTrackingEvent.CLOSE_LINEAR);
  }
  
  public void skip() {
    trackEvent(VastTrackingEvent.SKIP);
  }
  
  public void progress() {
    trackEvent(VastTrackingEvent.PROGRESS);
  }
  
  /**
   * Extension view events are looked up in trackingEvents like the others, not in
   * trackingEventExtensions.
   */
  public void inView() {
    trackEvent(VastTrackingEvent.EXT_INVIEW);
  }
  
  public void outView() {
    trackEvent(VastTrackingEvent.EXT_OUTVIEW);
  }
}

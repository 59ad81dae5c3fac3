/*
 * Resolves a VAST ad through a chain of documents: load starts an HttpGetTask, and onResponse
 * parses each body on the main thread. A Wrapper is parsed, kept in mWrappers, and the URL from
 * its VASTAdTagURI, after the listener fills macros, goes back through load; an InLine ends the
 * chain, and the impressions, tracking, click trackings and errors of every wrapper are merged
 * into it before the listener gets it. The first placement extension met is kept for the whole
 * chain. cancel silences any later response.
 */
package com.nordelin.ads.vast;

import com.nordelin.ads.ErrorCode;
import com.nordelin.ads.PlacementInfo;
import com.nordelin.common.AsyncTasks;
import com.nordelin.common.HttpGetTask;
import com.nordelin.common.Log;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches a VAST document off the main thread, follows its wrappers and answers the listener on
 * the main thread with the inline ad, the wrappers' tracking joined to it.
 */
public class VastRequest implements HttpGetTask.HttpGetTaskListener {

    /**
     * Called on the main thread, from onResponse.
     */
    public interface VastRequestListener {
        /**
         * Fills the macros of a wrapper's VASTAdTagURI; null when the result is not a URL.
         */
        URL buildVastAdTagUrl(URL vastAdTagUrl);

        void vastAdDidLoaded(PlacementInfo placementInfo, VastAd vastAd);

        void failedToLoadVastAd(ErrorCode error);
    }

    /**
     * The extension that carries the placement's settings: attributes sound and skipoffset.
     */
    public static final String EXT_PLACEMENT_TYPE = "placement";

    /**
     * The most wrappers followed for one ad, as the VAST specification recommends.
     */
    private static final int MAX_WRAPPER_DEPTH = 5;

    private final VastRequestListener mListener;
    /**
     * Wrappers followed so far, outermost first; their beacons are merged into the inline ad.
     */
    private final List<VastAd> mWrappers = new ArrayList<VastAd>();
    /**
     * Set by the first placement extension met, which comes from the outermost document that has
     * one; stays null if none appears.
     */
    private PlacementInfo mPlacementInfo;
    /**
     * The latest request; each followed wrapper replaces it, so cancel reaches only the one in
     * flight.
     */
    private HttpGetTask mTask;
    /**
     * Once set, stays set, so a response that still arrives is dropped.
     */
    private boolean mCancelled;

    public VastRequest(VastRequestListener listener) {
        mListener = listener;
    }

    public void load(URL url) {
        // A new task per document, since an AsyncTask can be executed only once.
        mTask = new HttpGetTask(this);
        AsyncTasks.safeExecuteOnExecutor(mTask, url);
    }

    /**
     * No answer reaches the listener after this.
     */
    public void cancel() {
        // The flag is what silences onResponse; cancel(true) also interrupts the task's thread if
        // it is running.
        mCancelled = true;
        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    @Override
    public void onResponse(String body) {
        if (mCancelled) {
            return;
        }
        // HttpGetTask gives null for any failed request, including a status outside 2xx.
        if (body == null) {
            mListener.failedToLoadVastAd(ErrorCode.NETWORK_ERROR);
            return;
        }

        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(body))).getDocumentElement();
            // Only the first Ad in document order is used; both InLine and Wrapper are looked up,
            // and InLine wins when both are present.
            Element ad = first(root, "Ad");
            Element inLine = ad == null ? null : first(ad, "InLine");
            Element wrapper = ad == null ? null : first(ad, "Wrapper");
            // A root other than VAST fails even when it holds an Ad.
            if (!"VAST".equals(root.getTagName())) {
                mListener.failedToLoadVastAd(ErrorCode.SERVER_ERROR);
            } else if (inLine != null) {
                loadedInLine(parseAd(root, ad, inLine));
            } else if (wrapper != null) {
                loadedWrapper(parseAd(root, ad, wrapper), text(wrapper, "VASTAdTagURI"));
            } else {
                mListener.failedToLoadVastAd(ErrorCode.NO_AD);
            }
        } catch (Exception e) {
            Log.e(ErrorCode.SERVER_ERROR, e);
            mListener.failedToLoadVastAd(ErrorCode.SERVER_ERROR);
        }
    }

    private void loadedInLine(VastAd vastAd) {
        // An inline ad with no usable MediaFile fails, since parseAd drops media whose text is
        // empty or not a URL.
        if (vastAd.getMediaFiles().isEmpty()) {
            mListener.failedToLoadVastAd(ErrorCode.SERVER_ERROR);
            return;
        }
        // Each wrapper's beacons are appended after the inline's own, outermost wrapper first, so
        // the merged ad carries those of every layer.
        for (VastAd wrapper : mWrappers) {
            vastAd.getImpressions().addAll(wrapper.getImpressions());
            for (Map.Entry<String, ArrayList<URL>> event : wrapper.getTrackingEvents().entrySet()) {
                for (URL url : event.getValue()) {
                    addTracking(vastAd.getTrackingEvents(), event.getKey(), url);
                }
            }
            vastAd.getClickTrackings().addAll(wrapper.getClickTrackings());
            vastAd.getErrors().addAll(wrapper.getErrors());
        }
        // Without a placement extension, PlacementInfo's defaults apply: sound off and a skip
        // offset of 0.
        mListener.vastAdDidLoaded(mPlacementInfo != null ? mPlacementInfo : new PlacementInfo(), vastAd);
    }

    private void loadedWrapper(VastAd wrapper, String vastAdTagUri) throws MalformedURLException {
        // Added before the check, so with MAX_WRAPPER_DEPTH 5 the first five wrappers are followed
        // and a sixth gives NO_AD.
        mWrappers.add(wrapper);
        if (mWrappers.size() > MAX_WRAPPER_DEPTH) {
            mListener.failedToLoadVastAd(ErrorCode.NO_AD);
            return;
        }
        // A missing or malformed VASTAdTagURI makes new URL throw, which onResponse reports as
        // SERVER_ERROR.
        URL url = mListener.buildVastAdTagUrl(new URL(vastAdTagUri));
        if (url == null) {
            mListener.failedToLoadVastAd(ErrorCode.SERVER_ERROR);
            return;
        }
        Log.d("Following VAST wrapper to: " + url);
        // Goes back through load, so the next document returns to onResponse and replaces mTask.
        load(url);
    }

    /**
     * Reads an InLine or a Wrapper; a wrapper's Linear only carries tracking.
     */
    private VastAd parseAd(Element root, Element ad, Element body) {
        VastAd vastAd = new VastAd();
        vastAd.setVastVersion(root.getAttribute("version"));
        vastAd.setAdId(ad.getAttribute("id"));
        vastAd.setAdSystem(text(body, "AdSystem"));
        vastAd.setAdTitle(text(body, "AdTitle"));
        vastAd.setDescription(text(body, "Description"));
        vastAd.setAdvertiser(text(body, "Advertiser"));
        addUrls(vastAd.getImpressions(), body, "Impression");
        addUrls(vastAd.getErrors(), body, "Error");

        // Only the first Linear is read, and its parent element supplies the creative id.
        Element linear = first(body, "Linear");
        if (linear != null) {
            vastAd.setCreativeId(((Element) linear.getParentNode()).getAttribute("id"));
            vastAd.setDurationString(text(linear, "Duration"));
            // The skip offset is set only when the attribute is present.
            if (linear.hasAttribute("skipoffset")) {
                vastAd.setSkipOffsetString(linear.getAttribute("skipoffset"));
            }
            // Several beacons may share one event name; empty or malformed ones are dropped by
            // addTracking.
            for (Element tracking : elements(linear, "Tracking")) {
                addTracking(vastAd.getTrackingEvents(), tracking.getAttribute("event"), url(text(tracking)));
            }
            vastAd.setClickThrough(text(linear, "ClickThrough"));
            addUrls(vastAd.getClickTrackings(), linear, "ClickTracking");
            // Media with empty or malformed URLs are left out; width and height that are missing
            // or not numbers become 0.
            for (Element mediaFile : elements(linear, "MediaFile")) {
                URL url = url(text(mediaFile));
                if (url != null) {
                    vastAd.getMediaFiles().add(new MediaFile(mediaFile.getAttribute("type"), url,
                            integer(mediaFile.getAttribute("width")), integer(mediaFile.getAttribute("height"))));
                }
            }
        }

        // Extensions are read in document order, so a later flag or text of the same type
        // overwrites an earlier one, beacons accumulate, and placement keeps the first.
        for (Element extension : elements(body, "Extension")) {
            parseExtension(vastAd, extension);
        }
        return vastAd;
    }

    private void parseExtension(VastAd vastAd, Element extension) {
        String type = extension.getAttribute("type");
        String value = text(extension);
        // Types are matched exactly, case included.
        switch (type) {
            case VastAd.EXT_INTERACTION_LOOP_TYPE:
                vastAd.setLoopEnabled(isTrue(value));
                break;
            case VastAd.EXT_INTERACTION_FULLSCREEN_TYPE:
                vastAd.setFullscreenEnabled(isTrue(value));
                break;
            case VastAd.EXT_INTERACTION_AUTO_REDIRECT_TYPE:
                vastAd.setAutoRedirectEnabled(isTrue(value));
                break;
            case VastAd.EXT_INTERACTION_AD_TITLE_TYPE:
                vastAd.setAdTitleEnabled(isTrue(value));
                break;
            case VastAd.EXT_INTERACTION_LINK_TEXT_TYPE:
                vastAd.setLinkText(value);
                break;
            case VastAd.EXT_RESOURCE_END_CREDIT_IMAGE_TYPE:
            case VastExtensionKey.END_CREDIT_IMAGE:
                vastAd.setEndCreditImageUrl(value);
                break;
            case VastAd.EXT_RESOURCE_DIGEST_MEDIAFILE_TYPE:
                vastAd.setDigestMediaFileNetworkUrl(value);
                break;
            case VastExtensionKey.INVIEW:
            case VastExtensionKey.OUTVIEW:
                // VastAd.trackEvent reads the beacons from the tracking events, under the same key.
                addTracking(vastAd.getTrackingEvents(), type, url(value));
                // A second copy goes to the extension-only map, keyed by the same type.
                addTracking(vastAd.getTrackingEventExtensions(), type, url(value));
                break;
            case EXT_PLACEMENT_TYPE:
                // The outermost document's placement wins.
                if (mPlacementInfo == null) {
                    mPlacementInfo = new PlacementInfo();
                    // Any sound value but "true" or "1" means sound off; a missing or non-numeric
                    // skipoffset gives 0.
                    mPlacementInfo.setSoundEnabled(isTrue(extension.getAttribute("sound")));
                    mPlacementInfo.setSkipOffset(integer(extension.getAttribute("skipoffset")));
                }
                break;
            default:
                // Unknown types are logged and otherwise ignored.
                Log.d("Unknown VAST extension: " + type);
        }
    }

    private static void addTracking(HashMap<String, ArrayList<URL>> events, String event, URL url) {
        // Skipped first, so a bad beacon never creates an empty list for its event.
        if (url == null) {
            return;
        }
        if (!events.containsKey(event)) {
            events.put(event, new ArrayList<URL>());
        }
        events.get(event).add(url);
    }

    private static void addUrls(List<URL> urls, Element parent, String tag) {
        for (Element element : elements(parent, tag)) {
            URL url = url(text(element));
            if (url != null) {
                urls.add(url);
            }
        }
    }

    /**
     * getElementsByTagName matches every descendant with the tag, not only direct children;
     * copying to a list allows for-each.
     */
    private static List<Element> elements(Element parent, String tag) {
        List<Element> elements = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private static Element first(Element parent, String tag) {
        // item(0) of an empty NodeList is null, so a missing tag yields null.
        Node node = parent.getElementsByTagName(tag).item(0);
        return (Element) node;
    }

    private static String text(Element parent, String tag) {
        Element element = first(parent, tag);
        return element == null ? null : text(element);
    }

    /**
     * The trimmed text, or null when there is none.
     */
    private static String text(Element element) {
        // Takes the text of all descendants and trims it; whitespace-only content counts as none.
        String text = element.getTextContent().trim();
        return text.length() == 0 ? null : text;
    }

    /**
     * Empty elements, such as a placeholder Impression, and malformed URLs are left out.
     */
    private static URL url(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new URL(text);
        } catch (MalformedURLException e) {
            Log.e(ErrorCode.SERVER_ERROR, e);
            return null;
        }
    }

    private static int integer(String text) {
        try {
            // For example " 640 " parses to 640, while "640px" or an empty attribute throws and
            // gives 0.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isTrue(String text) {
        // For example "TRUE" and "1" are true, while "yes", "0" and null are false.
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }
}

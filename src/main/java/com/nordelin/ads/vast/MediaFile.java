/*
 * Holds one media rendition read from a VAST document: its type attribute, URL and pixel size,
 * fixed at construction and serializable so it travels inside an ad.
 */
package com.nordelin.ads.vast;

import java.io.Serializable;
import java.net.URL;

/**
 * One MediaFile of a VAST Linear creative.
 */
public class MediaFile implements Serializable {

    private final String type;
    private final URL url;
    /**
     * Width and height are 0 when VastRequest finds the attribute missing or not a number.
     */
    private final int width;
    private final int height;

    public MediaFile(String type, URL url, int width, int height) {
        this.type = type;
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getType() {
        return type;
    }

    public URL getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

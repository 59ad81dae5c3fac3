/*
 * Defines three string constants used as VAST extension keys: two view beacons and an end-credit
 * image.
 */
package com.nordelin.ads.vast;

public class VastExtensionKey {
  
  public static final String INVIEW  = "apv_beacon_inview";
  public static final String OUTVIEW = "apv_beacon_outview";
  public static final String END_CREDIT_IMAGE = "apv_end_credit_image";
  
}

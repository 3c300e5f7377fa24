// Stand-in for Google Play services' Cast SDK (com.google.android.gms), which cannot be had here.
package com.google.android.gms.cast;

/** MediaRouter control categories of Cast receivers. */
public final class CastMediaControlIntent {
  /** The receiver that every Cast device runs to play media. */
  public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";
  /** Every Cast category starts with this; the receiver's application ID follows. */
  public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

  private CastMediaControlIntent() {}

  /** The category of routes that can run the receiver with this ID ("" before any setup). */
  public static String categoryForCast(String applicationId) {
    // A null ID gives a category ending in "null" here, whereas the real method throws
    // IllegalArgumentException.
    return CATEGORY_CAST + "/" + applicationId;
  }
}

// Stand-in for Google Play services' Cast SDK (com.google.android.gms), which cannot be had here.
package com.google.android.gms.cast.framework.media;

/** Options of the Cast media controls; the app turns them off. */
public final class CastMediaOptions {
  private CastMediaOptions() {}
}

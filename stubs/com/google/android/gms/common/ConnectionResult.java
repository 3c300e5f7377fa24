// Stand-in for Google Play services' Cast SDK (com.google.android.gms), which cannot be had here.
package com.google.android.gms.common;

/** Result codes of Google Play services. */
public final class ConnectionResult {
  public static final int SUCCESS = 0;

  private ConnectionResult() {}
}

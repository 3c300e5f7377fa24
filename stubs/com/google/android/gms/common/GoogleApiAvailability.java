// Stand-in for Google Play services' Cast SDK (com.google.android.gms), which cannot be had here.
package com.google.android.gms.common;

import android.content.Context;

/** Tells whether Google Play services can be used: this stand-in is those services here. */
public final class GoogleApiAvailability {
  private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

  private GoogleApiAvailability() {}

  public static GoogleApiAvailability getInstance() {
    return INSTANCE;
  }

  public int isGooglePlayServicesAvailable(Context context) {
    // Always SUCCESS here, even where a device lacks Google Play services.
    return ConnectionResult.SUCCESS;
  }
}

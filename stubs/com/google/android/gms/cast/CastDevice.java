// Stand-in for Google Play services' Cast SDK (com.google.android.gms), which cannot be had here.
package com.google.android.gms.cast;

import android.os.Bundle;

/** A Cast TV, carried in the extras of its MediaRouter route. */
public final class CastDevice {
  private static final String NAME = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_NAME";
  private static final String MODEL = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_MODEL";
  private final String friendlyName;
  private final String modelName;

  public CastDevice(String friendlyName, String modelName) {
    this.friendlyName = friendlyName;
    this.modelName = modelName;
  }

  /** Returns the device that putInBundle stored, or null when the bundle holds none. */
  public static CastDevice getFromBundle(Bundle extras) {
    if (extras == null || !extras.containsKey(NAME)) return null;
    return new CastDevice(extras.getString(NAME), extras.getString(MODEL));
  }

  /**
   * Only the name and model go into the bundle, so a device read back by getFromBundle carries
   * nothing more.
   */
  public void putInBundle(Bundle extras) {
    extras.putString(NAME, friendlyName);
    extras.putString(MODEL, modelName);
  }

  public String getFriendlyName() {
    return friendlyName;
  }

  public String getModelName() {
    return modelName;
  }
}

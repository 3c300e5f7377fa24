// Stand-in for Google Play services' Cast SDK (com.google.android.gms), which cannot be had here.
package com.google.android.gms.cast;

/** Cast messaging types. */
public final class Cast {
  private Cast() {}

  /** Receives the messages that a receiver sends on a namespace. */
  public interface MessageReceivedCallback {
    void onMessageReceived(CastDevice castDevice, String namespace, String message);
  }
}

// Stand-in for Google Play services' Cast SDK (com.google.android.gms), which cannot be had here.
package com.google.android.gms.common.api;

/** Whether a call succeeded. */
public final class Status {
  private final boolean success;

  public Status(boolean success) {
    this.success = success;
  }

  /**
   * Only a success flag is kept, with no status code or message.
   */
  public boolean isSuccess() {
    return success;
  }
}

// Stand-in for Google Play services' Cast SDK (com.google.android.gms), which cannot be had here.
package com.google.android.gms.common.api;

/** The result of a call that completes later. */
public interface PendingResult<R> {
  /** Hands the result to the callback on the main thread once it is known. */
  void setResultCallback(ResultCallback<? super R> callback);
}

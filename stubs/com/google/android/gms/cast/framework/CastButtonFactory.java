// Stand-in for Google Play services' Cast SDK (com.google.android.gms), which cannot be had here.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

/** Sets up Cast buttons. */
public final class CastButtonFactory {
  private CastButtonFactory() {}

  /** Makes the button list the routes of the shared CastContext's receiver. */
  public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
    button.setRouteSelector(CastContext.getSharedInstance(context).getMergedSelector());
  }
}

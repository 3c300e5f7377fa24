// Stand-in for Google Play services' Cast SDK (com.google.android.gms), which cannot be had here.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

/** The app's Cast configuration, named in its manifest's meta-data OPTIONS_PROVIDER_CLASS_NAME. */
public interface OptionsProvider {
  CastOptions getCastOptions(Context context);

  List<SessionProvider> getAdditionalSessionProviders(Context context);
}

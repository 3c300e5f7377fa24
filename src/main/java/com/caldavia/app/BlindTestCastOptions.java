package com.caldavia.app;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;
import java.util.Locale;

/** Minimal Cast configuration used to discover the CaldaVia TV receiver. */
public final class BlindTestCastOptions implements OptionsProvider {
  /** Custom message namespace of the TV receiver. */
  public static final String NAMESPACE = "urn:x-cast:com.caldavia.tv";

  /** Returns the build-time receiver ID, or the saved one when none is built in. */
  public static String receiverId(Context context) {
    // A non-blank build-time ID always wins. It is upper-cased with Locale.ROOT so the result does
    // not depend on the device language. Otherwise the ID saved in the "cast" preferences is used,
    // and that falls back to an empty string.
    String fixed = BuildConfig.CAST_APP_ID.trim().toUpperCase(Locale.ROOT);
    return fixed.isEmpty()
        ? context.getSharedPreferences("cast", Context.MODE_PRIVATE).getString("receiverId", "")
        : fixed;
  }

  /** Returns Cast options with an empty receiver when the ID has not been saved. */
  @Override public CastOptions getCastOptions(Context context) {
    // This turns off Cast media options, resumes a saved session, and stops the receiver app when
    // the session ends.
    return new CastOptions.Builder()
        .setReceiverApplicationId(receiverId(context))
        .setCastMediaOptions(null)
        .setResumeSavedSession(true)
        .setStopReceiverApplicationWhenEndingSession(true)
        .build();
  }

  /** No additional Cast session providers are used. */
  @Override public List<SessionProvider> getAdditionalSessionProviders(Context context) {
    // Returning null means no extra providers.
    return null;
  }
}

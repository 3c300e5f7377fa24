// Stand-in for Google Play services' Cast SDK (com.google.android.gms), which cannot be had here.
package com.google.android.gms.cast.framework;

/** Provides sessions of a kind other than Cast; this stand-in starts none. */
public abstract class SessionProvider {}

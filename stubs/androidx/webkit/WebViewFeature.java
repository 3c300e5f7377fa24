// Stand-in for the Android System WebView's message bridge (androidx.webkit), which cannot be had here.
package androidx.webkit;

/** WebView features that an app can ask for. */
public final class WebViewFeature {
  public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

  private WebViewFeature() {}

  /** The stand-in bridge supports the message listener. */
  public static boolean isFeatureSupported(String feature) {
    // False for every other feature, whatever the device's WebView supports.
    return WEB_MESSAGE_LISTENER.equals(feature);
  }
}

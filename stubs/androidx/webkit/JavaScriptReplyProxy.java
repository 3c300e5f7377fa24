// Stand-in for the Android System WebView's message bridge (androidx.webkit), which cannot be had here.
package androidx.webkit;

/** Posts the app's replies back to the frame that sent a message. */
public abstract class JavaScriptReplyProxy {
  public abstract void postMessage(String message);
}

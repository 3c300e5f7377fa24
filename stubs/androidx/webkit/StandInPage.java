// Stand-in for the game page and the Android System WebView's message bridge (androidx.webkit),
// which cannot be had here.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame of a page shown in a WebView, whose part a run plays: it posts texts to the objects that
 * the app registered, and reads the app's replies in order. It never answers by itself.
 */
public final class StandInPage extends JavaScriptReplyProxy {
  private final WebView webView;
  private final Uri origin;
  private final boolean mainFrame;
  private final List<String> replies = new ArrayList<>();

  /** A frame of the page from this origin, such as "https://example.com". */
  public StandInPage(WebView webView, String origin, boolean mainFrame) {
    this.webView = webView;
    this.origin = Uri.parse(origin);
    this.mainFrame = mainFrame;
  }

  /**
   * Posts the text to the object, as the page's script does. Like a real WebView, it reaches only
   * the listeners whose origin rules allow this frame's origin.
   */
  public void post(String objectName, String text) {
    List<WebViewCompat.Registration> registrations = WebViewCompat.listeners.get(webView);
    if (registrations == null) return;
    for (WebViewCompat.Registration registration : new ArrayList<>(registrations)) {
      if (registration.objectName.equals(objectName) && allowed(registration)) {
        // The listener runs at once, inside post, whereas a real WebView hands page messages to
        // the listener later, on the UI thread.
        registration.listener.onPostMessage(webView, new WebMessageCompat(text), origin, mainFrame, this);
      }
    }
  }

  private boolean allowed(WebViewCompat.Registration registration) {
    String port = origin.getPort() == -1 ? "" : ":" + origin.getPort();
    String name = origin.getScheme() + "://" + origin.getHost() + port;
    return registration.originRules.contains("*") || registration.originRules.contains(name);
  }

  /** What the app posted back to this frame, in order. */
  public List<String> replies() {
    return new ArrayList<>(replies);
  }

  @Override public void postMessage(String message) {
    replies.add(message);
  }
}

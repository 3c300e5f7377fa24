// Stand-in for the Android System WebView's message bridge (androidx.webkit), which cannot be had here.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Registers the app's listeners of the messages that pages post to a named object. */
public final class WebViewCompat {
  /** The listeners of each WebView, with their object names and allowed origin rules. */
  static final Map<WebView, List<Registration>> listeners = new WeakHashMap<>();

  private WebViewCompat() {}

  /** Receives what a page posts to the object. */
  public interface WebMessageListener {
    void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
        boolean isMainFrame, JavaScriptReplyProxy replyProxy);
  }

  public static void addWebMessageListener(WebView webView, String jsObjectName,
      Set<String> allowedOriginRules, WebMessageListener listener) {
    // The rules are stored unchecked here; the real method throws IllegalArgumentException for a
    // malformed origin rule.
    listeners.computeIfAbsent(webView, key -> new ArrayList<>())
        .add(new Registration(jsObjectName, allowedOriginRules, listener));
  }

  static final class Registration {
    final String objectName;
    final Set<String> originRules;
    final WebMessageListener listener;

    Registration(String objectName, Set<String> originRules, WebMessageListener listener) {
      this.objectName = objectName;
      this.originRules = originRules;
      this.listener = listener;
    }
  }
}

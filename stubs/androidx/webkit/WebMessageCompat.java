// Stand-in for the Android System WebView's message bridge (androidx.webkit), which cannot be had here.
package androidx.webkit;

/** A message that a page posted. */
public class WebMessageCompat {
  private final String data;

  public WebMessageCompat(String data) {
    this.data = data;
  }

  public String getData() {
    return data;
  }
}

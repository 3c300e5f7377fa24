/*
 * Tests how the activity handles the game page. The "BlindTestAndroid" bridge only acts on
 * well-formed version 1 messages from the trusted origin's main frame, and it answers STATUS. The
 * WebViewClient keeps trusted https links inside the app, hands other https main-frame links to an
 * outside ACTION_VIEW, and blocks everything else. Back moves through the WebView history before
 * finishing the activity, and a main-frame load error offers a reload. Microphone requests are
 * granted only for audio capture asked by the trusted origin, and the RECORD_AUDIO permission is
 * requested first when it is not yet held.
 */
package com.caldavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import androidx.webkit.StandInPage;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The game page's messages, links and microphone. */
@RunWith(RobolectricTestRunner.class)
public class PageTest extends Screen {
  /**
   * With no receiver saved and no session, STATUS reports both configured and connected as false.
   */
  @Test public void statusIsAnsweredAndMalformedMessagesAreDropped() throws Exception {
    launch();
    post("{\"version\":1,\"type\":\"STATUS\"}");
    JSONObject status = reply();
    assertEquals("STATUS", status.getString("type"));
    assertEquals(1, status.getInt("version"));
    assertFalse(status.getBoolean("configured"));
    assertFalse(status.getBoolean("connected"));

    // Each of these is dropped: version 2, a request id containing spaces, a message padded with
    // 2048 extra characters, another origin, and a subframe. Only the first reply exists, and no
    // setup dialog appears even though one message is a CAST request.
    post("{\"version\":2,\"type\":\"STATUS\"}");
    post("{\"version\":1,\"type\":\"CAST\",\"requestId\":\"no spaces\"}");
    post("{\"version\":1,\"type\":\"STATUS\",\"pad\":\"" + "x".repeat(2048) + "\"}");
    StandInPage otherOrigin = new StandInPage(web(), "https://quizlounge.example.net", true);
    otherOrigin.post("BlindTestAndroid", "{\"version\":1,\"type\":\"STATUS\"}");
    StandInPage subframe = new StandInPage(web(), ORIGIN, false);
    subframe.post("BlindTestAndroid", "{\"version\":1,\"type\":\"STATUS\"}");
    idle();
    assertEquals(1, page.replies().size());
    assertTrue(otherOrigin.replies().isEmpty());
    assertTrue(subframe.replies().isEmpty());
    assertNull(ShadowAlertDialog.getLatestDialog());
  }

  @Test public void trustedLinksStayOtherHttpsLinksOpenOutsideAndTheRestIsBlocked() throws Exception {
    launch();
    WebViewClient client = shadowOf(web()).getWebViewClient();
    // Returning false lets the WebView load the trusted link itself.
    assertFalse(client.shouldOverrideUrlLoading(web(), request("https://quizlounge.example/salle", true)));
    assertTrue(client.shouldOverrideUrlLoading(web(), request("https://aide.example/faq", true)));
    Intent outside = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, outside.getAction());
    assertEquals("https://aide.example/faq", outside.getDataString());
    // Plain http, the trusted host on another port, and a non-main-frame https link are all
    // blocked: each returns true and no outside activity is started.
    assertTrue(client.shouldOverrideUrlLoading(web(), request("http://quizlounge.example/tv", true)));
    assertTrue(client.shouldOverrideUrlLoading(web(), request("https://quizlounge.example:8443/tv", false)));
    assertTrue(client.shouldOverrideUrlLoading(web(), request("https://aide.example/pub", false)));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // While the WebView can go back, back navigates its history; once it can't, back finishes the
    // activity.
    shadowOf(web()).setCanGoBack(true);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(web()).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(web()).setCanGoBack(false);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test public void mainFrameLoadErrorOffersARetryThatReloads() throws Exception {
    launch();
    WebViewClient client = shadowOf(web()).getWebViewClient();
    // A failed subresource load shows nothing. Only the main-frame error below opens the retry
    // dialog.
    client.onReceivedError(web(), request("https://quizlounge.example/pub.js", false), null);
    assertNull(ShadowAlertDialog.getLatestDialog());
    client.onReceivedError(web(), request("https://quizlounge.example/tv", true), null);
    assertEquals("Connexion interrompue", dialogTitle());
    dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(1, shadowOf(web()).getReloadInvocations());
  }

  @Test public void microphoneIsGrantedToTheTrustedPageOnly() throws Exception {
    launch();
    WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
    Request asked = new Request(ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome.onPermissionRequest(asked);
    assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // The permission prompt is answered by hand, and only then is the page's request granted or
    // denied.
    answerPrompt(PackageManager.PERMISSION_GRANTED);
    assertEquals("granted", asked.answer);

    Request refused = new Request(ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome.onPermissionRequest(refused);
    answerPrompt(PackageManager.PERMISSION_DENIED);
    assertEquals("denied", refused.answer);

    // Once RECORD_AUDIO is already held, audio from the trusted origin is granted without a
    // prompt. Camera requests and requests from other origins are always denied.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    Request held = new Request(ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    Request camera = new Request(ORIGIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    Request stranger = new Request("https://aide.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    for (Request request : new Request[] {held, camera, stranger}) chrome.onPermissionRequest(request);
    assertEquals("granted", held.answer);
    assertEquals("denied", camera.answer);
    assertEquals("denied", stranger.answer);
  }

  private void answerPrompt(int result) {
    // Reuses the request code the activity passed when it asked, so the result matches its pending
    // request.
    activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
        new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {result});
  }

  /**
   * Only the URL and the main-frame flag vary; the other request fields are fixed for every test.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /** A page's request for a device, which records how the app answered. */
  static final class Request extends PermissionRequest {
    private final Uri origin;
    private final String resource;
    /**
     * Starts as "none", so a request the app never answers stays visible in the assertion.
     */
    String answer = "none";

    Request(String origin, String resource) {
      this.origin = Uri.parse(origin);
      this.resource = resource;
    }

    @Override public Uri getOrigin() { return origin; }
    @Override public String[] getResources() { return new String[] {resource}; }
    /**
     * Any grant other than exactly the one asked resource records "wrong", so an expected
     * "granted" also proves nothing extra was granted.
     */
    @Override public void grant(String[] resources) { answer = resources.length == 1 && resources[0].equals(resource) ? "granted" : "wrong"; }
    @Override public void deny() { answer = "denied"; }
  }
}

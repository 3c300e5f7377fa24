/*
 * Hosts the game's web page in a full-screen WebView and bridges it to a Google Cast receiver. The
 * page posts small JSON messages through a web message listener: handleMessage answers STATUS,
 * opens the TV picker for CAST, and forwards ATTACH tickets over the Cast custom namespace. The
 * receiver's ACK, STAGE and ERROR replies come back through the callback registered in
 * attachChannel and are relayed to the page by emit. The reply proxy port, pendingRequest and
 * attachRequest are shared by these paths, and the session listener callbacks keep the one
 * registered channel in step with the SDK's current session.
 */
package com.caldavia.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity implements SessionManagerListener<CastSession> {
    /**
     * Only this origin may post bridge messages, and the start page is built from it; trusted()
     * repeats its host as a literal, so the two must change together.
     */
    private static final String ORIGIN = "https://quizlounge.example";
    /**
     * Request code that onRequestPermissionsResult matches to route a result to pendingMicrophone.
     */
    private static final int MICROPHONE_REQUEST = 40;
    /**
     * Main-looper handler, so the ATTACH timeout runs on the UI thread and clearAck can cancel it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout root;
    private WebView web;
    private CastContext castContext;
    private MediaRouteButton castButton;
    private TextView subtitle;
    private Button configureButton;
    /**
     * Reply proxy of the last accepted page message; emit posts here, and onPageStarted resets it
     * so replies never reach a previous page.
     */
    private JavaScriptReplyProxy port;
    /**
     * requestId of the latest CAST request, empty when none; errors and session announcements are
     * tagged with it.
     */
    private String pendingRequest = "";
    /**
     * requestId of the ATTACH that awaits a receiver ACK; receiver messages with any other id are
     * dropped, and clearAck empties it.
     */
    private String attachRequest = "";
    /**
     * Code from the last accepted ACK, reset when the session ends.
     */
    private String attachedCode = "";
    /**
     * Set in onDestroy so emit and chooseTv do nothing afterwards.
     */
    private boolean destroyed = false;
    /**
     * Pending 30-second ATTACH timeout, or null when none is scheduled.
     */
    private Runnable ackTimeout;
    private AlertDialog diagnosticDialog;
    /**
     * Probe shown in the open diagnostic dialog; its update callback only writes while this is
     * non-null.
     */
    private CastNetworkProbe networkProbe;
    /**
     * Human-readable text of the latest Cast failure, shown at the end of the diagnostic.
     */
    private String lastCastFailure = "Aucune erreur enregistrée";
    /**
     * WebView audio request waiting for the runtime permission dialog; at most one is held.
     */
    private PermissionRequest pendingMicrophone;
    /**
     * Session whose namespace callback is registered; attachChannel compares against it by
     * identity.
     */
    private CastSession channelSession;
    /**
     * Empty callback; while it is registered with the discovery flag, MediaRouter keeps scanning
     * for routes.
     */
    private final MediaRouter.Callback discoveryCallback = new MediaRouter.Callback() {};
    /**
     * True between onStart and onStop, so startDiscovery only registers while the activity is
     * visible.
     */
    private boolean foreground = false;

    /**
     * Builds the toolbar and WebView in code, wires navigation, permissions and the message
     * bridge, starts Cast only when a receiver ID is saved, then restores the WebView or loads the
     * start page.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // The screen stays awake for the whole game.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(21, 21, 21));
        // Root padding follows the system bar and cutout insets so the toolbar and page never sit
        // under them; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, i) -> {
            Insets b = i.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(b.left, b.top, b.right, b.bottom);
            return i;
        });
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(16), dp(6), dp(10), dp(6));
        subtitle = new TextView(this);
        subtitle.setText(R.string.brand_name);
        subtitle.setTextColor(Color.rgb(213, 246, 107));
        subtitle.setTextSize(14);
        subtitle.setTypeface(null, android.graphics.Typeface.BOLD);
        subtitle.setContentDescription("CaldaVia. Appui long pour le diagnostic Google Cast.");
        // A long press on the title opens setup, or the diagnostic once a receiver ID exists.
        subtitle.setOnLongClickListener(v -> { configureCast(); return true; });
        bar.addView(subtitle, new LinearLayout.LayoutParams(0, dp(44), 1));
        castButton = new MediaRouteButton(this);
        castButton.setContentDescription("Choisir la TV Google Cast");
        // Hidden until initializeCast succeeds; the setup button takes its place until then.
        castButton.setVisibility(View.GONE);
        bar.addView(castButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        configureButton = new Button(this);
        configureButton.setText(R.string.cast_setup);
        configureButton.setOnClickListener(v -> configureCast());
        bar.addView(configureButton);
        Button menu = new Button(this);
        menu.setText("⋯");
        menu.setContentDescription("Options de connexion TV");
        menu.setMinWidth(0);
        menu.setMinimumWidth(0);
        menu.setPadding(0, 0, 0, 0);
        menu.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(this, menu);
            popup.getMenu().add("Diagnostic de connexion");
            popup.getMenu().add("Rechercher la TV");
            popup.setOnMenuItemClickListener(i -> {
                // Items are dispatched by title text, so renaming the diagnostic item requires
                // changing this comparison; any other item opens the picker.
                if (i.getTitle().toString().equals("Diagnostic de connexion")) showCastDiagnostic(); else chooseTv();
                return true;
            });
            popup.show();
        });
        bar.addView(menu, new LinearLayout.LayoutParams(dp(40), dp(48)));
        root.addView(bar);

        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(21, 21, 21));
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // Media needs a user gesture, local file and content URIs are refused, and mixed content
        // is never loaded.
        web.getSettings().setMediaPlaybackRequiresUserGesture(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView load URLs that pass trusted(); other https
            // main-frame links go to an external app, and everything else is cancelled. A missing
            // handler app is ignored.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                if (trusted(u)) return false;
                if (r.isForMainFrame() && "https".equals(u.getScheme())) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                }
                return true;
            }
            @Override public void onPageStarted(WebView v, String url, Bitmap favicon) {
                // A new page invalidates the reply proxy, the pending CAST id and any ATTACH wait.
                port = null;
                pendingRequest = "";
                clearAck();
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Subresource failures are ignored; only a failed main frame shows the retry
                // dialog.
                if (r.isForMainFrame()) showOffline();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                // Both the requesting origin and the current page URL must pass trusted(). Only
                // audio capture is granted: a request for audio and video receives audio alone,
                // and a request without audio is denied.
                runOnUiThread(() -> {
                    if (!trusted(request.getOrigin()) || (web.getUrl() == null || !trusted(Uri.parse(web.getUrl())))) { request.deny(); return; }
                    boolean microphone = false;
                    for (String resource : request.getResources()) if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) microphone = true;
                    if (!microphone) { request.deny(); return; }
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    else {
                        // Only one request is kept; an earlier one is denied so it is not left
                        // unanswered.
                        if (pendingMicrophone != null) pendingMicrophone.deny();
                        pendingMicrophone = request;
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MICROPHONE_REQUEST);
                    }
                });
            }
            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                // Cleared so a later permission result cannot grant a cancelled request.
                if (pendingMicrophone == request) pendingMicrophone = null;
            }
        });
        // Without this WebView feature there is no bridge: the page still loads, but it cannot
        // drive Cast.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(web, "BlindTestAndroid", Collections.singleton(ORIGIN),
                (v, m, u, main, proxy) -> {
                    // Accepts only main-frame messages from a matching origin, non-null and at
                    // most 2048 characters; storing the proxy sends replies to the frame that last
                    // spoke.
                    if (!main || !trusted(u) || m.getData() == null || m.getData().length() > 2048) return;
                    port = proxy;
                    handleMessage(m.getData());
                });
        } else Toast.makeText(this, "Mettez Android System WebView à jour pour utiliser Cast.", Toast.LENGTH_LONG).show();
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Back walks the WebView history first; at its root the callback disables itself
                // briefly so the dispatcher falls through to the default action, then re-enables.
                if (web.canGoBack()) web.goBack(); else { setEnabled(false); getOnBackPressedDispatcher().onBackPressed(); setEnabled(true); }
            }
        });
        // Cast n'est initialisé au démarrage que si un récepteur est déjà configuré.
        if (!BlindTestCastOptions.receiverId(this).isEmpty()) initializeCast();
        // restoreState returns null when nothing was restored, and the start page is then loaded
        // fresh.
        if (state == null || web.restoreState(state) == null) web.loadUrl(ORIGIN + "/tv");
    }
    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(16) gives 44.
     */
    private int dp(int v){float d=getResources().getDisplayMetrics().density;return Math.round(v*d);}
    /**
     * Requires https, the fixed host and the default port: an explicit 443 passes, while 8443 or
     * http fails.
     */
    private boolean trusted(Uri u){int p=u.getPort();return "https".equals(u.getScheme())&&"quizlounge.example".equals(u.getHost())&&(p==-1||p==443);}
    /**
     * Retry reloads the current page; Close only dismisses.
     */
    private void showOffline(){new AlertDialog.Builder(this).setTitle("Connexion interrompue").setMessage("Vérifiez Internet, puis reprenez la partie.").setPositiveButton("Réessayer",(d,w)->web.reload()).setNegativeButton("Fermer",null).show();}

    /**
     * With a saved receiver ID this opens the diagnostic; otherwise it asks for the ID once, and
     * cancelling reports an error to the pending CAST request.
     */
    private void configureCast() {
        if (!BlindTestCastOptions.receiverId(this).isEmpty()) {
            showCastDiagnostic();
            return;
        }
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("ID de l’application Google Cast");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setText(BlindTestCastOptions.receiverId(this));
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Configurer Google Cast")
            .setMessage("Une seule fois : saisissez l’Application ID du récepteur CaldaVia enregistré dans la console Google Cast.")
            .setView(input)
            .setPositiveButton("Enregistrer", null)
            .setNegativeButton("Plus tard", (d, w) -> sendError(pendingRequest, "Configuration Cast annulée."))
            .create();
        // The positive button is rebound after show so invalid input keeps the dialog open; the
        // default handler would dismiss it.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // For example, " 1a2b3c4d " becomes "1A2B3C4D" and passes, while seven characters or a
            // G fails.
            String value = input.getText().toString().trim().toUpperCase(Locale.ROOT);
            if (!value.matches("[0-9A-F]{8}")) {
                input.setError("L’ID contient huit caractères, de 0 à 9 et A à F.");
                return;
            }
            getSharedPreferences("cast", MODE_PRIVATE).edit().putString("receiverId", value).apply();
            dialog.dismiss();
            // A live context only gets the new receiver ID and a status update; otherwise Cast is
            // initialized, and if that fails castContext stays null and the picker is not opened.
            if (castContext != null) {
                castContext.setReceiverApplicationId(value);
                sendStatus();
            } else initializeCast();
            if (castContext != null) chooseTv();
        }));
        dialog.show();
    }

    /**
     * Does nothing if Cast is already up. On success it swaps the setup button for the Cast
     * button, wraps its dialog factory, starts discovery, attaches to any current session and
     * reports status. Any exception leaves castContext null and records the exception class.
     */
    private void initializeCast() {
        if (castContext != null) return;
        try {
            castContext = CastContext.getSharedInstance(this);
            castContext.getSessionManager().addSessionManagerListener(this, CastSession.class);
            CastButtonFactory.setUpMediaRouteButton(this, castButton);
            castButton.setDialogFactory(new BlindTestCastDialogFactory(castButton.getDialogFactory()));
            configureButton.setVisibility(View.GONE);
            castButton.setVisibility(View.VISIBLE);
            startDiscovery();
            attachChannel(castContext.getSessionManager().getCurrentCastSession());
            sendStatus();
        } catch (Exception error) {
            castContext = null;
            lastCastFailure = "Initialisation Cast : " + error.getClass().getSimpleName();
            Toast.makeText(this, "Google Cast est indisponible. Vérifiez Google Play services.", Toast.LENGTH_LONG).show();
            sendError(pendingRequest, "Google Cast est indisponible sur ce téléphone.");
        }
    }

    /**
     * Parses one page message; only version 1 is handled, and STATUS, CAST and ATTACH are the
     * accepted types.
     */
    private void handleMessage(String raw) {
        try {
            JSONObject m = new JSONObject(raw);
            if (m.optInt("version") != 1) return;
            String type = m.optString("type");
            if (type.equals("STATUS")) {
                sendStatus();
                CastSession s = currentSession();
                // With a connected session, STATUS also announces a SESSION under a fresh random
                // id, since the page sent no requestId.
                if (s != null && s.isConnected()) sendSession(UUID.randomUUID().toString());
                return;
            }
            if (type.equals("CAST")) {
                String id = m.optString("requestId");
                // Ids must be 1 to 64 letters, digits or hyphens; others are dropped silently.
                if (!id.matches("[a-zA-Z0-9-]{1,64}")) return;
                pendingRequest = id;
                // Without a context the setup dialog comes first; its save path then opens the
                // picker.
                if (castContext == null) configureCast();
                else chooseTv();
                return;
            }
            if (type.equals("ATTACH")) {
                String ticket = m.optString("ticket");
                String request = m.optString("requestId");
                // The ticket must be exactly 72 lowercase hex digits or hyphens.
                if (!ticket.matches("[0-9a-f-]{72}") || !request.matches("[a-zA-Z0-9-]{1,64}")) return;
                CastSession session = currentSession();
                if (session == null || !session.isConnected()) { sendError(request, "Choisissez à nouveau votre TV."); return; }
                attachChannel(session);
                // Cancels any earlier wait, so only the newest ATTACH requestId is awaited.
                clearAck();
                attachRequest = request;
                JSONObject message = new JSONObject().put("version", 1).put("type", "ATTACH").put("requestId", request).put("ticket", ticket);
                // Fires after 30 s only if this request is still awaited; an ACK or ERROR clears
                // it sooner.
                ackTimeout = () -> { if (attachRequest.equals(request)) { attachRequest = ""; lastCastFailure = "Le récepteur n’a pas confirmé l’affichage du jeu"; sendError(request, "Le jeu ne s’est pas affiché sur la TV. Reconnectez-la."); } };
                handler.postDelayed(ackTimeout, 30000);
                // A send failure is reported only while this request is still awaited, so a late
                // result cannot override a newer ATTACH.
                session.sendMessage(BlindTestCastOptions.NAMESPACE, message.toString()).setResultCallback(result -> {
                    if (!result.isSuccess() && attachRequest.equals(request)) { clearAck(); sendError(request, "Le message n’a pas atteint la TV. Réessayez."); }
                });
            }
        } catch (Exception ignored) { sendError(pendingRequest, "Connexion Cast interrompue. Réessayez."); }
    }

    private CastSession currentSession(){return castContext==null?null:castContext.getSessionManager().getCurrentCastSession();}

    /**
     * A connected session is announced instead of opening the picker, under the pending id or a
     * random one.
     */
    private void chooseTv() {
        if (destroyed || isFinishing()) return;
        if (castContext == null) initializeCast();
        if (castContext == null) { sendError(pendingRequest, "Google Cast n’est pas prêt. Ouvrez le diagnostic de connexion."); return; }
        CastSession session = currentSession();
        if (session != null && session.isConnected()) {
            sendSession(pendingRequest.isEmpty() ? UUID.randomUUID().toString() : pendingRequest);
            return;
        }
        try {
            // An empty button selector triggers setup again, falling back to the context's merged
            // selector; showDialog returning false is reported as an error.
            if (castButton.getRouteSelector().isEmpty()) {
                CastButtonFactory.setUpMediaRouteButton(this, castButton);
                MediaRouteSelector merged = castContext.getMergedSelector();
                if (castButton.getRouteSelector().isEmpty() && merged != null && !merged.isEmpty()) castButton.setRouteSelector(merged);
            }
            if (!castButton.showDialog()) {
                sendError(pendingRequest, "La liste des TV n’a pas pu s’ouvrir. Réessayez.");
            }
        } catch (Exception error) {
            lastCastFailure = "Sélecteur Cast : " + error.getClass().getSimpleName();
            sendError(pendingRequest, "La liste des TV n’a pas pu s’ouvrir. Ouvrez le diagnostic de connexion.");
        }
    }

    /**
     * Only one dialog at a time. Each opening builds a new probe for the saved receiver's control
     * category; its updates rewrite the body with the header, the probe summary and the last
     * failure, and dismissal stops it.
     */
    private void showCastDiagnostic() {
        if (diagnosticDialog != null && diagnosticDialog.isShowing()) return;
        TextView body = new TextView(this);
        body.setTextIsSelectable(true);
        body.setTextSize(13);
        body.setPadding(dp(20), dp(12), dp(20), dp(12));
        ScrollView scroller = new ScrollView(this);
        scroller.addView(body);
        String receiver = BlindTestCastOptions.receiverId(this);
        MediaRouteSelector selector = new MediaRouteSelector.Builder()
            .addControlCategory(CastMediaControlIntent.categoryForCast(receiver))
            .build();
        CastNetworkProbe probe = new CastNetworkProbe(this, selector, () -> {
            if (networkProbe != null) body.setText(castDiagnosticHeader() + "\n\n" + networkProbe.summary() + "\n\nDernier incident : " + lastCastFailure);
        });
        networkProbe = probe;
        diagnosticDialog = new AlertDialog.Builder(this)
            .setTitle("Diagnostic de connexion TV")
            .setView(scroller)
            .setPositiveButton("Rechercher", (dialog, which) -> chooseTv())
            .setNegativeButton("Fermer", null)
            .create();
        diagnosticDialog.setOnDismissListener(dialog -> {
            probe.stop("Test arrêté");
            // Identity check, so dismissing an older dialog does not clear a newer probe.
            if (networkProbe == probe) networkProbe = null;
            diagnosticDialog = null;
        });
        diagnosticDialog.show();
        probe.start();
    }

    /**
     * Each SDK and network read is guarded so the report always renders; a namespace count of -1
     * means no context or a failed read.
     */
    private String castDiagnosticHeader() {
        int play = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        String receiver = BlindTestCastOptions.receiverId(this);
        String receiverActive = "indisponible";
        String selector = "indisponible";
        int namespaceCount = -1;
        String buttonSelector = "vide";
        try {
            if (castContext != null) {
                receiverActive = castContext.getCastOptions().getReceiverApplicationId();
                namespaceCount = castContext.getCastOptions().getSupportedNamespaces().size();
                MediaRouteSelector merged = castContext.getMergedSelector();
                selector = merged == null ? "absent" : (merged.isEmpty() ? "vide" : "présent");
            }
        } catch (RuntimeException ignored) {}
        String category = CastMediaControlIntent.categoryForCast(receiver);
        // "conforme" when the button's selector includes the category for the saved receiver,
        // "différent" when it does not.
        if (!castButton.getRouteSelector().isEmpty()) buttonSelector = castButton.getRouteSelector().getControlCategories().contains(category) ? "conforme" : "différent";
        String network = "indisponible";
        try {
            ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
            if (capabilities != null) {
                network = (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi" : "autre")
                    + (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? " · VPN actif" : "");
            }
        } catch (RuntimeException ignored) {}
        String permissions = "lecture " + (checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED ? "oui" : "non")
            + " · gestion " + (checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED ? "oui" : "non");
        return "Application : " + BuildConfig.VERSION_NAME + "\n"
            + "Téléphone : " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
            + "Android : " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
            + "Google Play services : " + (play == ConnectionResult.SUCCESS ? "disponibles" : "code " + play) + "\n"
            + "Réseau actif : " + network + "\n"
            + "Permissions Wi-Fi : " + permissions + "\n"
            + "Récepteur prévu : " + receiver + "\n"
            + "Récepteur actif SDK : " + receiverActive + "\n"
            + "Filtre namespaces SDK : " + namespaceCount + "\n"
            + "SDK Cast : " + (castContext == null ? "indisponible" : "initialisé") + "\n"
            + "Sélecteur SDK : " + selector + "\n"
            + "Sélecteur du bouton : " + buttonSelector;
    }

    /**
     * Cancels the ATTACH timeout and empties attachRequest, which also makes later receiver
     * replies for that id be dropped.
     */
    private void clearAck(){if(ackTimeout!=null)handler.removeCallbacks(ackTimeout);ackTimeout=null;attachRequest="";}

    /**
     * A call with the same session does nothing. Otherwise the old channel is removed first, and a
     * new callback is registered only for a connected session, so a null or disconnected one
     * leaves no channel.
     */
    private void attachChannel(CastSession session) {
        if (channelSession == session) return;
        detachChannel();
        if (session == null || !session.isConnected()) return;
        channelSession = session;
        try {
            session.setMessageReceivedCallbacks(BlindTestCastOptions.NAMESPACE, (device, namespace, message) -> {
                if (message.length() > 2048) return;
                try {
                    JSONObject m = new JSONObject(message);
                    // Replies must be version 1 and carry the awaited requestId, so anything
                    // arriving after clearAck is dropped.
                    if (m.optInt("version") != 1 || !m.optString("requestId").equals(attachRequest) || attachRequest.isEmpty()) return;
                    String type = m.optString("type");
                    if (type.equals("ACK")) {
                        String code = m.optString("code");
                        // A code is six characters drawn from A to Z and 2 to 9.
                        if (!code.matches("[A-Z2-9]{6}")) return;
                        // An ACK without displayReady counts as failure; the id is copied first
                        // because clearAck empties attachRequest.
                        if (!m.optBoolean("displayReady")) {
                            String failedRequest = attachRequest;
                            lastCastFailure = "Le récepteur TV utilise une ancienne version";
                            clearAck();
                            sendError(failedRequest, "La TV utilise une ancienne version. Dans Cast, arrêtez la diffusion, puis choisissez à nouveau la TV.");
                            return;
                        }
                        attachedCode = code;
                        subtitle.setText(R.string.cast_connected);
                        clearAck();
                    } else if (!type.equals("ERROR") && !type.equals("STAGE")) return;
                    else if (type.equals("ERROR")) { lastCastFailure = m.optString("message", "Affichage Cast interrompu"); clearAck(); }
                    emit(m);
                } catch (Exception ignored) {}
            });
        } catch (Exception error) { channelSession = null; sendError(pendingRequest, "Canal Cast indisponible. Reconnectez la TV."); }
    }

    private void detachChannel() {
        if (channelSession != null) {
            try { channelSession.removeMessageReceivedCallbacks(BlindTestCastOptions.NAMESPACE); } catch (Exception ignored) {}
        }
        channelSession = null;
    }

    /**
     * Drops the message silently after destroy, before any page message has arrived, or without
     * the listener feature.
     */
    private void emit(JSONObject message){if(!destroyed&&port!=null&&WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))try{port.postMessage(message.toString());}catch(Exception ignored){}}
    /**
     * configured means a Cast context exists; connected reflects the current session.
     */
    private void sendStatus(){try{CastSession s=currentSession();emit(new JSONObject().put("version",1).put("type","STATUS").put("configured",castContext!=null).put("connected",s!=null&&s.isConnected()));}catch(Exception ignored){}}
    /**
     * Re-attaches first so receiver replies to a following ATTACH are delivered.
     */
    private void sendSession(String request){attachChannel(currentSession());try{emit(new JSONObject().put("version",1).put("type","SESSION").put("configured",true).put("connected",true).put("requestId",request));}catch(Exception ignored){}}
    private void sendError(String request,String message){try{emit(new JSONObject().put("version",1).put("type","ERROR").put("requestId",request).put("message",message));}catch(Exception ignored){}}

    /**
     * Needs visibility, a context and a non-empty selector; it is called from both onStart and
     * initializeCast, so whichever runs last registers discovery.
     */
    private void startDiscovery() {
        if (!foreground || castContext == null || castButton.getRouteSelector().isEmpty()) return;
        MediaRouter.getInstance(this).addCallback(castButton.getRouteSelector(), discoveryCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    @Override protected void onStart() {
        super.onStart();
        foreground = true;
        startDiscovery();
    }

    @Override protected void onStop() {
        foreground = false;
        // Discovery stops while the activity is not visible.
        MediaRouter.getInstance(this).removeCallback(discoveryCallback);
        super.onStop();
    }

    @Override protected void onResume(){
        super.onResume();
        if(web!=null)web.onResume();
        // After resume the channel is re-attached, status is sent, and a connected session is
        // announced if the page has a reply proxy.
        attachChannel(currentSession());
        sendStatus();
        CastSession s=currentSession();
        if(s!=null&&s.isConnected()&&port!=null)sendSession(UUID.randomUUID().toString());
    }
    /**
     * Stops any running probe and flushes cookies to storage before the activity leaves the
     * foreground.
     */
    @Override protected void onPause(){if(networkProbe!=null)networkProbe.stop("Test arrêté : application en arrière-plan");CookieManager.getInstance().flush();super.onPause();}
    /**
     * Saves WebView history for restoreState in onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle b){web.saveState(b);super.onSaveInstanceState(b);}
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){
        super.onRequestPermissionsResult(code,permissions,results);
        // Other request codes, or a request already cancelled, are ignored.
        if(code!=MICROPHONE_REQUEST||pendingMicrophone==null)return;
        PermissionRequest request=pendingMicrophone;pendingMicrophone=null;
        // The origin is checked again before granting, and a refusal or empty result denies.
        if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED&&trusted(request.getOrigin()))request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});else request.deny();
    }
    @Override protected void onDestroy(){
        destroyed=true;
        if(diagnosticDialog!=null)diagnosticDialog.dismiss();
        if(networkProbe!=null)networkProbe.stop("Test arrêté");
        // Tears down in order: the ATTACH wait, the pending microphone request, the channel, the
        // session listener, then the WebView and its proxy.
        clearAck();if(pendingMicrophone!=null)pendingMicrophone.deny();detachChannel();if(castContext!=null)castContext.getSessionManager().removeSessionManagerListener(this,CastSession.class);if(web!=null){web.destroy();web=null;}port=null;super.onDestroy();
    }

    /**
     * A new session carries the pending CAST id so the page can match it to its request.
     */
    @Override public void onSessionStarted(CastSession session,String id){attachChannel(session);sendSession(pendingRequest.isEmpty()?UUID.randomUUID().toString():pendingRequest);}
    @Override public void onSessionResumed(CastSession session,boolean wasSuspended){attachChannel(session);sendSession(UUID.randomUUID().toString());}
    /**
     * Ending clears the channel, the wait and the code, and restores the title.
     */
    @Override public void onSessionEnded(CastSession session,int error){detachChannel();clearAck();attachedCode="";subtitle.setText(R.string.brand_name);sendStatus();}
    /**
     * Suspension drops the channel and any ATTACH wait, then reports an error to the pending
     * request.
     */
    @Override public void onSessionSuspended(CastSession session,int reason){detachChannel();clearAck();sendError(pendingRequest,"Connexion TV suspendue. Rouvrez Cast pour reprendre.");}
    @Override public void onSessionStartFailed(CastSession session,int error){lastCastFailure="Lancement Cast : code "+error;sendError(pendingRequest,"La TV n’a pas lancé CaldaVia. Réessayez, puis ouvrez le diagnostic de connexion.");}
    @Override public void onSessionResumeFailed(CastSession session,int error){sendError(pendingRequest,"Reconnexion impossible. Choisissez à nouveau la TV.");}
    @Override public void onSessionStarting(CastSession session){}
    @Override public void onSessionResuming(CastSession session,String id){}
    @Override public void onSessionEnding(CastSession session){}
}

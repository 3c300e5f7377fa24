/*
 * Runs a 25-second diagnostic that searches for Cast devices in two independent ways and reports
 * what each found as French text. One search is a MediaRouter active scan covering both the game
 * selector and the default-media-receiver selector. The other is an NSD DNS-SD search for
 * _googlecast._tcp services. Callbacks update counters and state strings on the handler's thread
 * and call onUpdate, which the caller uses to read summary(). start() and stop() form a pair. The
 * running flag gates every callback, so events that arrive after stop are ignored. stop() runs at
 * the deadline, or earlier if the caller invokes it.
 */
package com.caldavia.app;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.HashSet;
import java.util.Set;

/** Diagnostic probe for mDNS and Cast SDK discovery on the phone's active network. */
final class CastNetworkProbe {
  /**
   * Length of one run; drives both the automatic stop and the countdown in summary().
   */
  static final long DURATION_MS = 25_000L;
  private final Handler handler;
  private final MediaRouter router;
  private final NsdManager nsd;
  private final MediaRouteSelector game;
  private final MediaRouteSelector standard;
  private final Runnable onUpdate;
  /**
   * Service names, used to de-duplicate repeated mDNS announcements; mdnsCount is the set's size.
   */
  private final Set<String> seenServices = new HashSet<>();
  /**
   * An elapsedRealtime base, so the countdown is unaffected by wall-clock changes.
   */
  private long startedAt;
  private boolean running;
  /**
   * These two flags record which searches actually started, so stop undoes only those.
   */
  private boolean routerRequested;
  private boolean nsdRequested;
  private int mdnsCount;
  private int gameCount;
  private int standardCount;
  private String state = "Non démarré";
  private String mdnsState = "Non démarré";
  private String routerState = "Non démarré";

  private final Runnable deadline = () -> stop("Test terminé");
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      // Once stopped, the tick ends its self-rescheduling loop.
      if (!running) return;
      onUpdate.run();
      // Reposts itself every second so the countdown refreshes even when no discovery events
      // arrive.
      handler.postDelayed(this, 1_000);
    }
  };

  private final MediaRouter.Callback routes = new MediaRouter.Callback() {
    @Override public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) { update(); }
    @Override public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) { update(); }
    @Override public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) { update(); }
    private void update() {
      if (running) onUpdate.run();
    }
  };

  private final NsdManager.DiscoveryListener services = new NsdManager.DiscoveryListener() {
    @Override public void onDiscoveryStarted(String serviceType) {
      // NSD events are moved onto the handler through post, so the fields are written on one
      // thread.
      post(() -> mdnsState = "Recherche active");
    }
    @Override public void onServiceFound(NsdServiceInfo service) {
      if (service == null || service.getServiceType() == null
          || !service.getServiceType().startsWith("_googlecast._tcp")) return;
      String name = service.getServiceName();
      post(() -> {
        // The name is captured before posting; a second announcement with the same name leaves the
        // count unchanged.
        if (name != null && seenServices.add(name)) mdnsCount = seenServices.size();
      });
    }
    // Lost services are not subtracted, so the count means services seen during the run.
    @Override public void onServiceLost(NsdServiceInfo service) {}
    @Override public void onDiscoveryStopped(String serviceType) {}
    @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {
      post(() -> mdnsState = "Échec mDNS : code " + errorCode);
    }
    @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) {}
  };

  CastNetworkProbe(Handler handler, MediaRouter router, NsdManager nsd,
      MediaRouteSelector game, Runnable onUpdate) {
    this.handler = handler;
    this.router = router;
    this.nsd = nsd;
    this.game = game;
    this.onUpdate = onUpdate;
    // Matches any Cast device that offers the default media receiver, as a baseline against the
    // game selector.
    standard = new MediaRouteSelector.Builder()
        .addControlCategory(CastMediaControlIntent.categoryForCast(
            CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
        .build();
  }

  CastNetworkProbe(Context context, MediaRouteSelector game, Runnable onUpdate) {
    // The main looper places callbacks and onUpdate on the UI thread; the NSD service may be null.
    this(new Handler(Looper.getMainLooper()), MediaRouter.getInstance(context),
        (NsdManager) context.getSystemService(Context.NSD_SERVICE), game, onUpdate);
  }

  private void post(Runnable update) {
    handler.post(() -> {
      // Drops results that arrive after stop, then refreshes the caller.
      if (!running) return;
      update.run();
      onUpdate.run();
    });
  }

  /** Starts both independent discovery paths and schedules an automatic stop. */
  void start() {
    // A second start while running is ignored, so callbacks are never added twice.
    if (running) return;
    running = true;
    state = "Test en cours";
    // Only the mDNS count is reset here; the route counts are recomputed by captureRoutes.
    mdnsCount = 0;
    startedAt = SystemClock.elapsedRealtime();

    MediaRouteSelector discoverAll = new MediaRouteSelector.Builder()
        .addSelector(game).addSelector(standard).build();
    // Set before the call and cleared if it throws, so stop never removes a callback that was
    // never added.
    routerRequested = true;
    try {
      router.addCallback(discoverAll, routes, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
      routerState = "Recherche active";
    } catch (RuntimeException error) {
      routerRequested = false;
      routerState = error.getClass().getSimpleName();
    }

    if (nsd == null) mdnsState = "Service mDNS indisponible";
    else try {
      // Set before the call for the same reason as routerRequested.
      nsdRequested = true;
      mdnsState = "Démarrage";
      nsd.discoverServices("_googlecast._tcp.", NsdManager.PROTOCOL_DNS_SD, services);
    } catch (RuntimeException error) {
      nsdRequested = false;
      mdnsState = "mDNS : " + error.getClass().getSimpleName();
    }

    handler.postDelayed(deadline, DURATION_MS);
    handler.postDelayed(tick, 1_000);
    onUpdate.run();
  }

  /** Cancels scanning and counts the Cast routes now visible to MediaRouter. */
  void stop(String reason) {
    if (!running) return;
    // Counts are captured before the flag drops and the router callback is removed, so the final
    // summary reflects the routes seen at the moment of stopping.
    captureRoutes();
    running = false;
    state = reason;
    // Cancels the pending deadline when the caller stops early.
    handler.removeCallbacks(deadline);
    handler.removeCallbacks(tick);
    if (routerRequested) {
      router.removeCallback(routes);
      routerRequested = false;
    }
    if (nsdRequested) {
      nsdRequested = false;
      try {
        // Errors are ignored because the run is already ending.
        nsd.stopServiceDiscovery(services);
      } catch (RuntimeException ignored) {
      }
    }
    // Only in-progress states become "Terminé"; failure messages stay visible.
    if (mdnsState.equals("Recherche active") || mdnsState.equals("Démarrage")) mdnsState = "Terminé";
    if (routerState.equals("Recherche active")) routerState = "Terminé";
    // Empties the set for the next run, while mdnsCount keeps the final figure for summary().
    seenServices.clear();
    onUpdate.run();
  }

  boolean isRunning() { return running; }

  private void captureRoutes() {
    gameCount = standardCount = 0;
    for (MediaRouter.RouteInfo route : router.getRoutes()) {
      // Skips the phone's default route and disabled routes; a route that matches both selectors
      // is counted in both.
      if (route.isDefault() || !route.isEnabled()) continue;
      if (route.matchesSelector(game)) gameCount++;
      if (route.matchesSelector(standard)) standardCount++;
    }
  }

  String summary() {
    // Counts are live while running and stay as they were at stop afterwards.
    if (running) captureRoutes();
    // Remaining seconds, rounded up.
    long seconds = Math.max(0,
        (DURATION_MS + 999 - (SystemClock.elapsedRealtime() - startedAt)) / 1000);
    // The countdown appears only while running. For example, after 24,200 ms the expression gives
    // (25,000 + 999 − 24,200) / 1000 = 1 s, and after 500 ms it gives 25 s.
    return state + (running ? " · " + seconds + " s" : "")
        + "\nAppareils Cast annoncés (mDNS) : " + mdnsCount
        + "\nÉtat mDNS : " + mdnsState
        + "\nTV compatibles CaldaVia : " + gameCount
        + "\nAppareils Cast standard (SDK) : " + standardCount
        + "\nÉtat recherche SDK : " + routerState;
  }
}

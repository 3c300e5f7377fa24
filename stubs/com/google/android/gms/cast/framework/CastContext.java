// Stand-in for Google Play services' Cast SDK (com.google.android.gms), which cannot be had here.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

/**
 * The app's Cast entry point. It publishes the stand-in TVs (StandInTv) as MediaRouter routes and
 * turns a selected route into a CastSession.
 */
public final class CastContext {
  static final String OPTIONS_PROVIDER =
      "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
  private static CastContext shared;
  private final Context application;
  private final SessionManager sessionManager;
  private final TvRoutes routes;
  private CastOptions options;

  private CastContext(Context application, CastOptions options) {
    this.application = application;
    this.options = options;
    routes = new TvRoutes(application);
    MediaRouter router = MediaRouter.getInstance(application);
    router.addProvider(routes);
    Handler handler = new Handler(Looper.getMainLooper());
    sessionManager = new SessionManager(() -> handler.post(() -> {
      if (router.getSelectedRoute().getProviderInstance() == routes) {
        router.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
      }
    }));
  }

  /** Returns the context of this app, built from the options provider that its manifest names. */
  public static CastContext getSharedInstance(Context context) {
    Context application = context.getApplicationContext();
    // One context a process, as on a phone; a new application (each test's) gets its own.
    if (shared == null || shared.application != application) {
      shared = new CastContext(application, readOptions(application));
    }
    return shared;
  }

  private static CastOptions readOptions(Context application) {
    try {
      Bundle metaData = application.getPackageManager()
          .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData;
      String name = metaData == null ? null : metaData.getString(OPTIONS_PROVIDER);
      if (name == null) throw new IllegalStateException("No " + OPTIONS_PROVIDER + " meta-data in the manifest");
      // Only getCastOptions is called; the provider's getAdditionalSessionProviders is never
      // asked, unlike the real SDK, which adds the sessions of those providers.
      return Class.forName(name).asSubclass(OptionsProvider.class).getDeclaredConstructor()
          .newInstance().getCastOptions(application);
    } catch (ReflectiveOperationException | PackageManager.NameNotFoundException error) {
      throw new IllegalStateException("Cannot read the Cast options provider", error);
    }
  }

  public SessionManager getSessionManager() {
    return sessionManager;
  }

  public CastOptions getCastOptions() {
    return options;
  }

  /** Selects the routes that can run the configured receiver. */
  public MediaRouteSelector getMergedSelector() {
    return new MediaRouteSelector.Builder()
        .addControlCategory(CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId()))
        .build();
  }

  public void setReceiverApplicationId(String applicationId) {
    options = new CastOptions.Builder().setReceiverApplicationId(applicationId).build();
  }

  /** Tells the shared context that a TV came onto or left the network. */
  static void networkChanged() {
    if (shared != null) shared.routes.publish();
  }

  /** Publishes each TV as a route that any Cast receiver asked for in discovery can run on. */
  private final class TvRoutes extends MediaRouteProvider {
    TvRoutes(Context context) {
      super(context);
      publish();
    }

    @Override public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
      publish();
    }

    void publish() {
      IntentFilter castCategories = new IntentFilter();
      MediaRouteDiscoveryRequest request = getDiscoveryRequest();
      if (request != null) {
        for (String category : request.getSelector().getControlCategories()) {
          if (category.startsWith(CastMediaControlIntent.CATEGORY_CAST)) castCategories.addCategory(category);
        }
      }
      MediaRouteProviderDescriptor.Builder descriptor = new MediaRouteProviderDescriptor.Builder();
      for (StandInTv tv : StandInTv.network) {
        Bundle extras = new Bundle();
        tv.device.putInBundle(extras);
        descriptor.addRoute(new MediaRouteDescriptor.Builder(tv.id, tv.device.getFriendlyName())
            .addControlFilter(castCategories)
            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
            .setExtras(extras)
            .build());
      }
      setDescriptor(descriptor.build());
    }

    @Override public RouteController onCreateRouteController(String routeId) {
      for (StandInTv tv : StandInTv.network) {
        if (tv.id.equals(routeId)) {
          return new RouteController() {
            @Override public void onSelect() {
              // The session starts and its listeners hear of it synchronously, within the select,
              // whereas the real SDK connects to the device and launches the receiver
              // asynchronously and reports the start later.
              sessionManager.start(tv);
            }

            @Override public void onUnselect(int reason) {
              sessionManager.end(tv);
            }
          };
        }
      }
      return null;
    }
  }
}

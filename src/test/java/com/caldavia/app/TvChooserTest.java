/*
 * Checks the TV chooser and the Cast options. The Cast button, the "Rechercher la TV" menu item
 * and a CAST message all open BlindTestCastDialogFactory.ChooserFragment. Each row is labelled
 * with a device model followed by " · Google Cast", and picking a row starts a session that is
 * reported to the page. Also checks deviceDescription's fallbacks and which receiver id
 * BlindTestCastOptions hands to the Cast framework.
 */
package com.caldavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The TV chooser and the Cast options. */
@RunWith(RobolectricTestRunner.class)
public class TvChooserTest extends Screen {
  @Test public void castButtonMenuAndPageOpenTheLabeledChooserAndPickingStartsTheSession() throws Exception {
    saveReceiver("1A2B3C4D");
    tv("Salon", "Bravia");
    tv("Chambre", "Chromecast");
    launch();
    castButton().performClick();
    // The TV turned on last is listed first.
    assertEquals(Arrays.asList("Chromecast · Google Cast", "Bravia · Google Cast"), rows());
    chooser().dismiss();
    idle();
    menu("Rechercher la TV");
    assertEquals(2, rows().size());
    chooser().dismiss();
    idle();

    post("{\"version\":1,\"type\":\"CAST\",\"requestId\":\"pick-1\"}");
    pick(0);
    // The chooser closes after a pick, and the SESSION reply carries the CAST request's id.
    assertNull(chooser());
    JSONObject session = reply();
    assertEquals("SESSION", session.getString("type"));
    assertEquals("pick-1", session.getString("requestId"));
    assertEquals(true, session.getBoolean("connected"));
  }

  @Test public void rowsKeepTheirDescriptionAfterTheListChanges() throws Exception {
    saveReceiver("1A2B3C4D");
    tv("Salon", "Bravia");
    launch();
    castButton().performClick();
    assertEquals(Arrays.asList("Bravia · Google Cast"), rows());
    // A TV turned on while the chooser is open appears in the list, and the existing row keeps its
    // description.
    tv("Cuisine", "Nest Hub");
    assertEquals(Arrays.asList("Nest Hub · Google Cast", "Bravia · Google Cast"), rows());
  }

  @Test public void deviceDescriptionFallsBackToTheRouteDescriptionThenGoogleCast() {
    Context app = RuntimeEnvironment.getApplication();
    Bundle noModel = new Bundle();
    // Route A's device has a blank model, so its route description "Salon" is used instead. Route
    // B has neither, leaving only "Google Cast". Route C already ends with the suffix, and the
    // suffix is not added twice.
    new CastDevice("Bureau", " ").putInBundle(noModel);
    MediaRouter router = MediaRouter.getInstance(app);
    router.addProvider(new MediaRouteProvider(app) {
      {
        setDescriptor(new MediaRouteProviderDescriptor.Builder()
            .addRoute(new MediaRouteDescriptor.Builder("a", "A").setDescription("Salon").setExtras(noModel).build())
            .addRoute(new MediaRouteDescriptor.Builder("b", "B").build())
            .addRoute(new MediaRouteDescriptor.Builder("c", "C").setDescription("Chromecast · Google Cast").build())
            .build());
      }
    });
    idle();
    Map<String, String> descriptions = new HashMap<>();
    for (MediaRouter.RouteInfo route : router.getRoutes()) {
      descriptions.put(route.getName(), BlindTestCastDialogFactory.deviceDescription(route));
    }
    assertEquals("Salon · Google Cast", descriptions.get("A"));
    assertEquals("Google Cast", descriptions.get("B"));
    assertEquals("Chromecast · Google Cast", descriptions.get("C"));
  }

  @Test public void castOptionsGiveTheBuiltInReceiverElseTheSavedOne() {
    Context app = RuntimeEnvironment.getApplication();
    String builtIn = BuildConfig.CAST_APP_ID;
    // Before any id is saved, receiverId returns the BuildConfig id as it stands.
    assertEquals(builtIn, BlindTestCastOptions.receiverId(app));
    saveReceiver("1A2B3C4D");
    // The saved id is used only when the BuildConfig id is empty; otherwise the built-in one wins.
    // CastContext is given the same id.
    String expected = builtIn.isEmpty() ? "1A2B3C4D" : builtIn;
    assertEquals(expected, BlindTestCastOptions.receiverId(app));
    assertEquals(expected, CastContext.getSharedInstance(app).getCastOptions().getReceiverApplicationId());
  }
}

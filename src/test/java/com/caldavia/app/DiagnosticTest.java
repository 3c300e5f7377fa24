/*
 * Checks the connection diagnostic dialog and the CastNetworkProbe behind it. The probe runs for
 * 25 seconds on the main looper and discovers services of type "_googlecast._tcp." through
 * NsdManager. It calls its update callback so the dialog's report text can refresh. Stopping it
 * through the dialog's negative button, by pausing the activity, or by calling stop() freezes the
 * summary. The tests feed results into the discovery listener that Robolectric recorded and
 * advance the looper clock to reach the deadline.
 */
package com.caldavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastMediaControlIntent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The connection diagnostic and its network probe. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticTest extends Screen {
  /**
   * Takes the first listener registered for the Cast service type, so this only works after the
   * probe has started discovery.
   */
  static NsdManager.DiscoveryListener mdns(Context context) {
    NsdManager nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    return shadowOf(nsd).getDiscoveryListeners("_googlecast._tcp.").get(0);
  }

  static NsdServiceInfo service(String name, String type) {
    NsdServiceInfo service = new NsdServiceInfo();
    service.setServiceName(name);
    service.setServiceType(type);
    return service;
  }

  /**
   * The diagnostic dialog's view is a ScrollView whose first child is the TextView holding the
   * whole report.
   */
  static String report() {
    return ((TextView) ((ScrollView) shadowOf(dialog()).getView()).getChildAt(0)).getText().toString();
  }

  @Test public void diagnosticCountsCastServicesAndTvsFor25Seconds() throws Exception {
    saveReceiver("1A2B3C4D");
    tv("Salon", "Bravia");
    tv("Chambre", "Chromecast");
    launch();
    menu("Diagnostic de connexion");
    assertEquals("Diagnostic de connexion TV", dialogTitle());
    AlertDialog diagnostic = dialog();
    NsdManager.DiscoveryListener mdns = mdns(activity);
    mdns.onDiscoveryStarted("_googlecast._tcp.");
    // The same service name reported with and without the ".local." suffix counts as one device.
    // The printing service type is not counted, which is why the mDNS line reads 1.
    mdns.onServiceFound(service("Chromecast-Salon", "_googlecast._tcp."));
    mdns.onServiceFound(service("Chromecast-Salon", "_googlecast._tcp.local."));
    mdns.onServiceFound(service("Imprimante", "_ipp._tcp."));
    // Two of the 25 seconds have passed, so the report shows "23 s" left.
    elapse(Duration.ofSeconds(2));
    String report = report();
    for (String line : new String[] {"Application : 2.0.0", "Téléphone : ", "Android : ",
        "Google Play services : disponibles", "Réseau actif : ", "Permissions Wi-Fi : ",
        "Récepteur prévu : 1A2B3C4D", "Récepteur actif SDK : 1A2B3C4D", "Filtre namespaces SDK : 0",
        "SDK Cast : initialisé", "Sélecteur SDK : présent",
        "Sélecteur du bouton : conforme", "Test en cours · 23 s", "Appareils Cast annoncés (mDNS) : 1",
        "État mDNS : Recherche active", "TV compatibles CaldaVia : 2", "Appareils Cast standard (SDK) : 2",
        "Dernier incident : Aucune erreur enregistrée"}) {
      assertTrue(line + " in " + report, report.contains(line));
    }
    // Choosing the menu item again while the diagnostic is open reuses the same dialog instead of
    // creating a second one.
    menu("Diagnostic de connexion");
    assertSame(diagnostic, dialog());
    // 2 + 23 = 25 seconds reaches the deadline, and the report then ends with the finished line.
    elapse(Duration.ofSeconds(23));
    assertTrue(report().contains("\n\nTest terminé\n"));

    // The positive button leaves the diagnostic for the TV chooser.
    diagnostic.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertNotNull(chooser());
  }

  @Test public void closingTheDiagnosticOrLeavingTheAppStopsTheProbe() throws Exception {
    launch();
    menu("Diagnostic de connexion");
    AlertDialog diagnostic = dialog();
    diagnostic.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    assertFalse(diagnostic.isShowing());
    assertTrue(report().contains("\n\nTest arrêté\n"));
    menu("Diagnostic de connexion");
    // Pausing the activity stops a running probe and records the background reason.
    controller.pause();
    assertTrue(report().contains("\n\nTest arrêté : application en arrière-plan\n"));
  }

  @Test public void aManualStopCancelsTheDeadlineSoTheNextRunLastsItsFullTime() {
    CastNetworkProbe probe = probe(new int[1]);
    probe.start();
    elapse(Duration.ofSeconds(10));
    // The first run is stopped at 10 s and a new run starts. If the first deadline were still
    // pending it would fire 15 s into the second run. The second run is still running at 24 s and
    // ends at 25 s, which shows the deadline was cancelled and restarted.
    probe.stop("Test arrêté");
    probe.start();
    elapse(Duration.ofSeconds(24));
    assertTrue(probe.isRunning());
    elapse(Duration.ofSeconds(1));
    assertFalse(probe.isRunning());
    assertTrue(probe.summary().startsWith("Test terminé\n"));
  }

  @Test public void aFailedMdnsStartShowsItsCodeAndNothingChangesAfterStop() {
    int[] updates = new int[1];
    CastNetworkProbe probe = probe(updates);
    probe.start();
    NsdManager.DiscoveryListener mdns = mdns(RuntimeEnvironment.getApplication());
    // Failure code 3 from the discovery start is written into the mDNS state line.
    mdns.onStartDiscoveryFailed("_googlecast._tcp.", 3);
    idle();
    assertTrue(probe.summary().contains("État mDNS : Échec mDNS : code 3"));
    probe.stop("Test arrêté");
    String stopped = probe.summary();
    int updatesAtStop = updates[0];
    // Listener callbacks and 30 s of clock time after stop() must change neither the summary nor
    // the update count.
    mdns.onServiceFound(service("Chromecast-Salon", "_googlecast._tcp."));
    mdns.onStartDiscoveryFailed("_googlecast._tcp.", 4);
    elapse(Duration.ofSeconds(30));
    assertEquals(stopped, probe.summary());
    assertEquals(updatesAtStop, updates[0]);
  }

  /**
   * Builds a probe with a selector for the Cast category of receiver "1A2B3C4D". Each update
   * callback increments updates[0]; a one-element array is used so the lambda can change the
   * caller's counter.
   */
  static CastNetworkProbe probe(int[] updates) {
    MediaRouteSelector game = new MediaRouteSelector.Builder()
        .addControlCategory(CastMediaControlIntent.categoryForCast("1A2B3C4D")).build();
    return new CastNetworkProbe(RuntimeEnvironment.getApplication(), game, () -> updates[0]++);
  }
}

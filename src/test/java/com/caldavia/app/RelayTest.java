/*
 * Tests the relay between the page and the TV. An ATTACH message from the page is forwarded on
 * BlindTestCastOptions.NAMESPACE. The TV's ACK, STAGE and ERROR replies return to the page only
 * when they match the pending request id and pass the app's checks. Timeouts, failed delivery, a
 * missing session, and session suspend, resume and failure events become ERROR replies with fixed
 * messages. connect() first builds a session from a saved receiver and a TV picked in the chooser.
 */
package com.caldavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.cast.framework.StandInTv;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ATTACH relay between the page and the TV, and the Cast session events. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest extends Screen {
  /**
   * The test checks this ticket reaches the TV unchanged in the ATTACH message.
   */
  static final String TICKET = "0123456789abcdef-0123456789abcdef-0123456789abcdef-0123456789abcdef-0123";

  /** Launches with a receiver saved and connects the page to a TV that it picked. */
  StandInTv connect() throws Exception {
    saveReceiver("1A2B3C4D");
    StandInTv tv = tv("Salon", "Bravia");
    launch();
    post("{\"version\":1,\"type\":\"CAST\",\"requestId\":\"cast-1\"}");
    pick(0);
    // Picking the row answers the pending CAST request with SESSION.
    assertEquals("SESSION", reply().getString("type"));
    return tv;
  }

  void attach(String requestId) {
    post("{\"version\":1,\"type\":\"ATTACH\",\"ticket\":\"" + TICKET + "\",\"requestId\":\"" + requestId + "\"}");
  }

  void answer(StandInTv tv, String message) {
    tv.send(BlindTestCastOptions.NAMESPACE, message);
    idle();
  }

  static String ack(String requestId, String code, boolean displayReady) {
    return "{\"version\":1,\"type\":\"ACK\",\"requestId\":\"" + requestId + "\",\"code\":\"" + code
        + "\",\"displayReady\":" + displayReady + "}";
  }

  void assertError(String requestId, String message) throws Exception {
    JSONObject error = reply();
    assertEquals("ERROR", error.getString("type"));
    assertEquals(requestId, error.getString("requestId"));
    assertEquals(message, error.getString("message"));
  }

  @Test public void attachReachesTheTvAndItsAckReachesThePage() throws Exception {
    StandInTv tv = connect();
    attach("attach-1");
    List<String> sent = tv.received(BlindTestCastOptions.NAMESPACE);
    // The last message sent on the namespace must be the ATTACH just posted.
    JSONObject attach = new JSONObject(sent.get(sent.size() - 1));
    assertEquals("ATTACH", attach.getString("type"));
    assertEquals(TICKET, attach.getString("ticket"));
    assertEquals("attach-1", attach.getString("requestId"));

    // An ACK with displayReady true sets the connected title and is relayed to the page with its
    // code.
    answer(tv, ack("attach-1", "ABC234", true));
    assertEquals(activity.getString(R.string.cast_connected), title().getText().toString());
    JSONObject ack = reply();
    assertEquals("ACK", ack.getString("type"));
    assertEquals("ABC234", ack.getString("code"));
  }

  @Test public void tvRepliesAndFailuresOfAttachReachThePageAsChecked() throws Exception {
    StandInTv tv = connect();
    attach("old-tv");
    // An ACK whose display is not ready is turned into an ERROR that asks to restart casting.
    answer(tv, ack("old-tv", "ABC234", false));
    assertError("old-tv", "La TV utilise une ancienne version. Dans Cast, arrêtez la diffusion, puis choisissez à nouveau la TV.");

    attach("attach-2");
    int replies = page.replies().size();
    // An ACK for another request id and an ACK carrying the code "ABC1O0" are both rejected
    // without any reply to the page.
    answer(tv, ack("another", "ABC234", true));
    answer(tv, ack("attach-2", "ABC1O0", true));
    assertEquals(replies, page.replies().size());
    // STAGE updates are relayed with their stage value.
    answer(tv, "{\"version\":1,\"type\":\"STAGE\",\"requestId\":\"attach-2\",\"stage\":\"lobby\"}");
    assertEquals("lobby", reply().getString("stage"));
    // The TV's own ERROR reaches the page with its message and ends the request. A later ACK for
    // the same id leaves the last reply an ERROR and the title unchanged.
    answer(tv, "{\"version\":1,\"type\":\"ERROR\",\"requestId\":\"attach-2\",\"message\":\"Jeu plein\"}");
    assertError("attach-2", "Jeu plein");
    answer(tv, ack("attach-2", "ABC234", true));
    assertEquals("ERROR", reply().getString("type"));
    assertEquals("CaldaVia", title().getText().toString());

    attach("slow");
    // With no TV answer within 30 s, the page gets the display timeout error.
    elapse(Duration.ofSeconds(30));
    assertError("slow", "Le jeu ne s’est pas affiché sur la TV. Reconnectez-la.");

    // A delivery failure is reported at once, without waiting for the timeout.
    tv.failNextDelivery();
    attach("lost");
    assertError("lost", "Le message n’a pas atteint la TV. Réessayez.");
  }

  @Test public void attachWithoutAConnectedTvAsksToPickItAgain() throws Exception {
    saveReceiver("1A2B3C4D");
    launch();
    // No session has been started, so ATTACH is answered with a request to pick the TV again.
    attach("attach-3");
    assertError("attach-3", "Choisissez à nouveau votre TV.");
  }

  @Test public void stoppingTheCastRestoresTheTitleAndTellsThePage() throws Exception {
    StandInTv tv = connect();
    attach("attach-4");
    answer(tv, ack("attach-4", "ABC234", true));
    // While connected, the Cast button opens a controller dialog fragment, and its button1 ends
    // the session.
    castButton().performClick();
    idle();
    Dialog controls = null;
    // Keeps the dialog of the last DialogFragment found.
    for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
      if (fragment instanceof DialogFragment) controls = ((DialogFragment) fragment).getDialog();
    }
    Button stop = controls.findViewById(android.R.id.button1);
    stop.performClick();
    idle();
    assertEquals("CaldaVia", title().getText().toString());
    JSONObject status = reply();
    assertEquals("STATUS", status.getString("type"));
    assertFalse(status.getBoolean("connected"));
  }

  @Test public void suspendedResumedAndFailedSessionsReachThePage() throws Exception {
    StandInTv tv = connect();
    // The suspension is reported against the last CAST request, "cast-1".
    tv.dropConnection();
    assertError("cast-1", "Connexion TV suspendue. Rouvrez Cast pour reprendre.");
    // A successful resume sends SESSION again without any new request.
    tv.comeBack(true);
    assertEquals("SESSION", reply().getString("type"));
    // A CAST request while connected is answered with SESSION under its own id, and no chooser
    // opens.
    post("{\"version\":1,\"type\":\"CAST\",\"requestId\":\"cast-2\"}");
    assertEquals("SESSION", reply().getString("type"));
    assertEquals("cast-2", reply().getString("requestId"));

    tv.dropConnection();
    tv.comeBack(false);
    assertError("cast-2", "Reconnexion impossible. Choisissez à nouveau la TV.");
    idle();
    // The TV refuses the next start, so picking it fails the new CAST request.
    tv.refuseStart();
    post("{\"version\":1,\"type\":\"CAST\",\"requestId\":\"cast-3\"}");
    pick(0);
    assertError("cast-3", "La TV n’a pas lancé CaldaVia. Réessayez, puis ouvrez le diagnostic de connexion.");
  }
}

/*
 * Exercises the Cast setup dialog and what saving a receiver id changes. The dialog opens from the
 * bar's setup button, from a long click on the title, or from a CAST message sent by the page. A
 * valid id is saved under "receiverId" in the "cast" preferences, which swaps the setup button for
 * the Cast button. Once an id is saved, the title's long click opens the connection diagnostic
 * instead of setup.
 */
package com.caldavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Cast setup. */
@RunWith(RobolectricTestRunner.class)
public class CastSetupTest extends Screen {
  @Test public void setupSavesAValidIdStartsCastAndOpensTheChooser() throws Exception {
    launch();
    setupButton().performClick();
    idle();
    assertEquals("Configurer Google Cast", dialogTitle());
    AlertDialog setup = dialog();
    EditText field = (EditText) shadowOf(setup).getView();
    SharedPreferences cast = activity.getSharedPreferences("cast", 0);
    // A five-character id and an empty field are both rejected: the dialog stays open and the
    // field shows an error. The error is cleared before each click, so the assertion sees an error
    // set by that click and not a leftover one.
    for (String wrong : new String[] {"12345", ""}) {
      field.setText(wrong);
      field.setError(null);
      setup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      assertTrue(setup.isShowing());
      assertNotNull(field.getError());
    }
    assertFalse(cast.contains("receiverId"));

    // Surrounding spaces and lower case are accepted. The saved value is trimmed and upper-cased,
    // so " 1a2b3c4d " becomes "1A2B3C4D", and the chooser opens straight away.
    field.setText(" 1a2b3c4d ");
    setup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(setup.isShowing());
    assertEquals("1A2B3C4D", cast.getString("receiverId", ""));
    assertTrue(shown(castButton()));
    assertFalse(shown(setupButton()));
    assertNotNull(chooser());

    title().performLongClick();
    assertEquals("Diagnostic de connexion TV", dialogTitle());
  }

  @Test public void titleAndPageOpenSetupAndLaterTellsThePage() throws Exception {
    launch();
    title().performLongClick();
    assertEquals("Configurer Google Cast", dialogTitle());
    dialog().dismiss();
    // A CAST request that arrives while no receiver is saved reopens setup. Cancelling setup
    // answers that request's id with an ERROR.
    post("{\"version\":1,\"type\":\"CAST\",\"requestId\":\"cast-1\"}");
    assertEquals("Configurer Google Cast", dialogTitle());
    dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    JSONObject error = reply();
    assertEquals("ERROR", error.getString("type"));
    assertEquals("cast-1", error.getString("requestId"));
    assertEquals("Configuration Cast annulée.", error.getString("message"));
  }

  @Test public void aSavedReceiverStartsCastAtLaunchAndTheTitleOpensTheDiagnostic() throws Exception {
    // The id is saved before launch, which shows the activity reads the preference at start-up and
    // never shows the setup button.
    saveReceiver("1A2B3C4D");
    launch();
    assertTrue(shown(castButton()));
    assertFalse(shown(setupButton()));
    title().performLongClick();
    assertEquals("Diagnostic de connexion TV", dialogTitle());
  }
}

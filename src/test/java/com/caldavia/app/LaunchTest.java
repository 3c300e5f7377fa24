/*
 * Checks the first screen and recreation. With no receiver saved, the bar shows the title and the
 * setup button, hides the Cast button, and loads the game page. A recreated activity comes back on
 * the page the WebView was showing, not the start page.
 */
package com.caldavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends Screen {
  @Test public void launchShowsTheBarAndLoadsTheGamePage() throws Exception {
    launch();
    assertEquals("CaldaVia", title().getText().toString());
    assertEquals("Configurer Cast", setupButton().getText().toString());
    assertTrue(shown(setupButton()));
    assertFalse(shown(castButton()));
    assertEquals("https://quizlounge.example/tv", shadowOf(web()).getLastLoadedUrl());
  }

  @Test public void aRecreatedActivityRestoresThePage() throws Exception {
    launch();
    // The pushed history entry becomes the current URL. Finding it after recreate shows the
    // WebView state was saved and restored, not the start URL loaded again.
    shadowOf(web()).pushEntryToHistory(ORIGIN + "/salle/42");
    controller.recreate();
    // recreate() builds a new activity instance, and every Screen helper reads this field, so it
    // has to be refreshed.
    activity = controller.get();
    assertEquals(ORIGIN + "/salle/42", web().getUrl());
  }
}

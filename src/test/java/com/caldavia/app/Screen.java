/*
 * Shared base for the Robolectric tests. launch() starts the activity the manifest declares as the
 * package's launcher and attaches a StandInPage as the trusted origin's main frame. The helpers
 * find views by their place in the layout, read the latest dialog, drive the popup menu and the
 * chooser, and exchange bridge messages. Work only runs when the main looper is advanced, so
 * helpers call idle() or elapse() after acting. TVs turned on through tv() are turned off after
 * each test, and the global MediaRouter is reset so routes don't carry over between tests.
 */
package com.caldavia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouter;
import androidx.webkit.StandInPage;

import com.google.android.gms.cast.framework.StandInTv;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The app started as its launcher entry starts it, with the bar's views and the page. */
abstract class Screen {
  static final String ORIGIN = "https://quizlounge.example";
  private final List<StandInTv> tvs = new ArrayList<>();
  ActivityController<MainActivity> controller;
  MainActivity activity;
  StandInPage page;

  /** Starts the manifest's launcher activity and a main frame of the trusted page in it. */
  MainActivity launch() throws ReflectiveOperationException {
    // The class is resolved from the launch intent, so the launcher entry must name a MainActivity
    // subclass or asSubclass throws.
    Intent start = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.caldavia.app");
    controller = Robolectric.buildActivity(
        Class.forName(start.getComponent().getClassName()).asSubclass(MainActivity.class), start);
    activity = controller.setup().get();
    // Created after setup(), because web() needs the activity's view tree.
    page = new StandInPage(web(), ORIGIN, true);
    idle();
    return activity;
  }

  static void saveReceiver(String id) {
    // commit() writes synchronously, so the id is stored before a following launch() reads it.
    RuntimeEnvironment.getApplication().getSharedPreferences("cast", 0).edit()
        .putString("receiverId", id).commit();
  }

  StandInTv tv(String name, String model) {
    StandInTv tv = StandInTv.turnOn(name, model);
    tvs.add(tv);
    return tv;
  }

  @After public void tearDown() {
    for (StandInTv tv : tvs) tv.turnOff();
    MediaRouter.resetGlobalRouter();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void elapse(Duration duration) {
    shadowOf(Looper.getMainLooper()).idleFor(duration);
  }

  /**
   * The content's first child is the root LinearLayout: the bar at index 0 and the WebView at 1.
   * In the bar, title is 0, Cast button 1, setup button 2 and the menu button 3. Reordering the
   * layout breaks all of these lookups.
   */
  private LinearLayout root() {
    return (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private ViewGroup bar() {
    return (ViewGroup) root().getChildAt(0);
  }

  TextView title() {
    return (TextView) bar().getChildAt(0);
  }

  MediaRouteButton castButton() {
    return (MediaRouteButton) bar().getChildAt(1);
  }

  Button setupButton() {
    return (Button) bar().getChildAt(2);
  }

  WebView web() {
    return (WebView) root().getChildAt(1);
  }

  /** Picks an item of the "⋯" menu. */
  void menu(String item) {
    // Clicks the menu button, then calls the popup's item listener directly for the item whose
    // title matches. An unknown title does nothing.
    bar().getChildAt(3).performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    for (int i = 0; i < popup.getMenu().size(); i++) {
      if (popup.getMenu().getItem(i).getTitle().toString().equals(item)) {
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
      }
    }
    idle();
  }

  /** The TV chooser when it shows, else null. */
  BlindTestCastDialogFactory.ChooserFragment chooser() {
    // Idles first so pending fragment transactions finish before the fragments are searched.
    idle();
    for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
      if (fragment instanceof BlindTestCastDialogFactory.ChooserFragment) {
        Dialog dialog = ((BlindTestCastDialogFactory.ChooserFragment) fragment).getDialog();
        if (dialog != null && dialog.isShowing()) return (BlindTestCastDialogFactory.ChooserFragment) fragment;
      }
    }
    return null;
  }

  private ListView chooserList() {
    return chooser().getDialog().findViewById(androidx.mediarouter.R.id.mr_chooser_list);
  }

  /** The descriptions of the chooser's rows. */
  List<String> rows() {
    // Advances the clock one second before reading the list, as pick() does, so queued updates to
    // the chooser run first. Each row view is built from the adapter with no view to reuse.
    elapse(Duration.ofSeconds(1));
    ListView list = chooserList();
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      rows.add(((TextView) row.findViewById(androidx.mediarouter.R.id.mr_chooser_route_desc)).getText().toString());
    }
    return rows;
  }

  /** Picks the chooser's row. */
  void pick(int position) {
    elapse(Duration.ofSeconds(1));
    ListView list = chooserList();
    // The row's position is passed as both position and id.
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    idle();
  }

  static AlertDialog dialog() {
    // Returns the most recently created dialog even after it was dismissed, which the diagnostic
    // tests rely on to read a stopped report.
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  static String dialogTitle() {
    return shadowOf(dialog()).getTitle().toString();
  }

  /** Posts the message from the page to the app's bridge. */
  void post(String message) {
    page.post("BlindTestAndroid", message);
    idle();
  }

  /** The app's last reply to the page, or null. */
  JSONObject reply() throws Exception {
    List<String> replies = page.replies();
    // Parses only the newest reply; earlier ones stay in page.replies().
    return replies.isEmpty() ? null : new JSONObject(replies.get(replies.size() - 1));
  }

  static boolean shown(View view) {
    return view.getVisibility() == View.VISIBLE;
  }
}

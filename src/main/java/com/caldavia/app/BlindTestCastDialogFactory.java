/*
 * Replaces the Cast device chooser with one whose rows each show a device label, and leaves the
 * Cast controller dialog to the wrapped factory. When the chooser is requested, ChooserFragment
 * builds a LabeledChooser. In onCreate, LabeledChooser wraps the list adapter that the base dialog
 * built. The wrapper forwards every call to that adapter and rewrites only the description text of
 * each row, using deviceDescription. A DataSetObserver passes the wrapped adapter's changes on to
 * the wrapper. It is registered once in onCreate, removed on detach and registered again on the
 * next attach.
 */
package com.caldavia.app;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

/** Cast dialog factory whose chooser shows a device description for each route. */
final class BlindTestCastDialogFactory extends MediaRouteDialogFactory {
  /**
   * Used only for the controller dialog; the chooser never comes from this factory.
   */
  private final MediaRouteDialogFactory original;

  /** Creates a factory that extends the normal Cast dialog factory. */
  BlindTestCastDialogFactory(MediaRouteDialogFactory original) {
    this.original = original;
  }

  /** Returns the normal Cast chooser decorated with device descriptions. */
  @Override public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
    // Each call returns a fresh fragment, so no dialog state is shared between choosers.
    return new ChooserFragment();
  }

  /** Returns the normal Cast controls provided by the Cast SDK. */
  @Override public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
    return original.onCreateControllerDialogFragment();
  }

  /** Returns the device model (or route description) labelled as Google Cast. */
  static String deviceDescription(MediaRouter.RouteInfo route) {
    // Falls back from the CastDevice model name to the route description, then to a fixed label; a
    // blank or whitespace-only value counts as missing. For example, model "Salon" gives "Salon ·
    // Google Cast", and a blank model with description "Google Cast TV" gives that text unchanged.
    String device = "";
    try {
      CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
      if (castDevice != null) device = castDevice.getModelName();
    } catch (RuntimeException ignored) {
      // Optional CastDevice metadata must not prevent device selection.
    }
    if (device == null || device.trim().isEmpty()) device = route.getDescription();
    if (device == null || device.trim().isEmpty()) return "Google Cast";
    // The contains check keeps the suffix from being added twice when the text already names
    // Google Cast.
    return device.contains("Google Cast") ? device : device + " · Google Cast";
  }

  /** Keeps default chooser behavior while adding a device description to each row. */
  private static final class LabeledChooser extends MediaRouteChooserDialog {
    /**
     * Kept so the observer can be unregistered from the same adapter it was registered on.
     */
    private ListAdapter originalAdapter;
    private DataSetObserver observer;
    /**
     * True while the observer is registered, so that onCreate and onAttachedToWindow never
     * register it twice and detach never unregisters it twice.
     */
    private boolean observing;

    LabeledChooser(Context context) {
      super(context);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The list exists only after super.onCreate has set up the layout; without it, or without an
      // adapter, the dialog stays undecorated.
      ListView list = findViewById(androidx.mediarouter.R.id.mr_chooser_list);
      if (list == null) return;
      originalAdapter = list.getAdapter();
      if (originalAdapter == null) return;

      // Every method delegates to the wrapped adapter except getView, so positions, ids and
      // enabled states match the base chooser.
      BaseAdapter decorated = new BaseAdapter() {
        @Override public int getCount() {
          return originalAdapter.getCount();
        }

        @Override public Object getItem(int position) {
          return originalAdapter.getItem(position);
        }

        @Override public long getItemId(int position) {
          return originalAdapter.getItemId(position);
        }

        @Override public boolean isEnabled(int position) {
          return originalAdapter.isEnabled(position);
        }

        @Override public boolean areAllItemsEnabled() {
          return originalAdapter.areAllItemsEnabled();
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
          // The wrapped adapter still creates or recycles the row, so the base layout and route
          // name are kept and only the description text is replaced.
          View row = originalAdapter.getView(position, convertView, parent);
          Object item = getItem(position);
          TextView description = row.findViewById(androidx.mediarouter.R.id.mr_chooser_route_desc);
          if (description != null && item instanceof MediaRouter.RouteInfo) {
            description.setText(deviceDescription((MediaRouter.RouteInfo) item));
            // Forced visible because the base row may have hidden the description for routes
            // without one.
            description.setVisibility(View.VISIBLE);
          }
          return row;
        }
      };
      // Forwards changes of the original adapter to the decorated one.
      observer = new DataSetObserver() {
        @Override public void onChanged() {
          decorated.notifyDataSetChanged();
        }

        @Override public void onInvalidated() {
          decorated.notifyDataSetInvalidated();
        }
      };
      // Registered before the wrapper is installed, so the list never shows a stale count when
      // routes change.
      originalAdapter.registerDataSetObserver(observer);
      observing = true;
      list.setAdapter(decorated);
    }

    @Override public void onAttachedToWindow() {
      // Runs after an earlier detach; the null checks skip it when onCreate returned early.
      if (originalAdapter != null && observer != null && !observing) {
        originalAdapter.registerDataSetObserver(observer);
        observing = true;
      }
      super.onAttachedToWindow();
    }

    @Override public void onDetachedFromWindow() {
      // Stops forwarding changes while the window is gone.
      if (originalAdapter != null && observer != null && observing) {
        originalAdapter.unregisterDataSetObserver(observer);
        observing = false;
      }
      super.onDetachedFromWindow();
    }
  }

  /** Supplies the labeled chooser through the Cast SDK fragment hook. */
  public static final class ChooserFragment extends MediaRouteChooserDialogFragment {
    /**
     * The fragment calls this hook to build its dialog, which is where the labeled chooser is
     * swapped in.
     */
    @Override public MediaRouteChooserDialog onCreateChooserDialog(
        Context context, Bundle savedInstanceState) {
      return new LabeledChooser(context);
    }
  }
}

/*
 * Launches the app under Robolectric with native graphics and prints the title, which bar button
 * shows, and the loaded URL. It then draws the window's decor view into a bitmap saved as
 * target/screen.png. The class asserts nothing and is meant to be run on its own, as its own
 * comment says.
 */
package com.caldavia.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android, its host, does (here Robolectric) and prints what the screen shows:
 * mvn -q test -Dtest=StartApp. It is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends Screen {
  @Test public void start() throws Exception {
    launch();
    System.out.println("Title: " + title().getText());
    System.out.println("Bar shows: " + (shown(setupButton())
        ? "the setup button \"" + setupButton().getText() + "\"" : "the Cast button"));
    System.out.println("Page loaded: " + shadowOf(web()).getLastLoadedUrl());
    View window = activity.getWindow().getDecorView();
    // The bitmap takes the decor view's size after layout. NATIVE graphics mode is what makes
    // draw() paint real pixels.
    Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(screen));
    File png = new File("target/screen.png").getAbsoluteFile();
    try (OutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality argument of 100 has no effect.
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: " + png);
  }
}

/*
 * Runs the app's start path once under Robolectric. It waits for SplashScreen to start its next
 * activity and starts MainActivity with that intent. Once both hot-list grids have adapters, it
 * prints the building, area and price of each grid item. It then draws the window's decor view
 * into a bitmap and writes it as start.png in the folder named by the app.outDir system property.
 * The qualifiers give a 360x760dp screen, and native graphics makes the drawing produce real
 * pixels.
 */
package hk.obvotix.yuenlong;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of `mvn test`): starts the app from SplashScreen against
 * the stub backend, prints what the home page shows and writes target/start.png, at a common
 * phone's screen size.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class StartApp {
  @Test
  public void start() throws Exception {
    SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
    // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
    AsyncWait.waitUntil("the splash to open MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
    Intent next = shadowOf(splash).getNextStartedActivity();
    System.out.println("SplashScreen opened " + next.getComponent().getClassName());
    // MainActivity gets the splash's own intent, extras included.
    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    GridView sale = main.findViewById(R.id.hotListGridView);
    GridView lease = main.findViewById(R.id.hotListGridView2);
    AsyncWait.waitUntil("the hot lists", () -> sale.getAdapter() != null && lease.getAdapter() != null);
    for (GridView grid : new GridView[] {sale, lease}) {
      System.out.println(grid == sale ? "Hot sale:" : "Hot lease:");
      for (int i = 0; i < grid.getAdapter().getCount(); i++) {
        // Each item view is built fresh from the adapter, whether or not the grid has laid it out.
        View item = grid.getAdapter().getView(i, null, grid);
        System.out.println("  " + text(item, R.id.textBuilding) + " | " + text(item, R.id.textArea) + " | " + text(item, R.id.textPrice));
      }
    }
    View root = main.getWindow().getDecorView();
    // The bitmap takes the size of the laid-out decor view.
    Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    // Areas the views do not paint come out white rather than transparent in the PNG.
    bmp.eraseColor(Color.WHITE);
    root.draw(new Canvas(bmp));
    // If app.outDir is not set, the parent is null and java.io.File treats "start.png" as a path
    // relative to the working directory.
    File out = new File(System.getProperty("app.outDir"), "start.png");
    try (FileOutputStream fos = new FileOutputStream(out)) {
      // PNG is lossless, so Android ignores the quality value of 100.
      bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
    }
    System.out.println("Wrote " + out);
  }

  private static String text(View item, int id) {
    return ((TextView) item.findViewById(id)).getText().toString();
  }
}

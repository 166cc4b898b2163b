package hk.obvotix.yuenlong;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import org.robolectric.shadows.ShadowLooper;
import java.util.function.BooleanSupplier;

/** Waits for the app's background work: AsyncTasks run on real threads and post to the main looper. */
final class AsyncWait {
  private AsyncWait() {}

  static void waitUntil(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 15000;
    while (true) {
      // Idling the main looper runs what background threads have posted, such as onPostExecute.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Runs the main looper a message at a time while a post's progress dialog shows: its progress climbs within 0..100, through a partial value, to 100. */
  static void progressToEnd(ProgressDialog pd) throws InterruptedException {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    long end = System.currentTimeMillis() + 15000;
    int last = 0;
    boolean partial = false;
    while (pd.isShowing() && System.currentTimeMillis() < end) {
      // One task at a time lets every progress update be checked; sleeping while idle gives the
      // upload thread time to post.
      if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
      assertTrue(pd.getProgress() >= last && pd.getProgress() <= 100);
      last = pd.getProgress();
      // Progress that jumps straight from 0 to 100 fails the final check.
      partial |= last > 0 && last < 100;
    }
    assertTrue("progress climbs to 100", partial && last == 100);
  }
}

/*
 * Drives the photo upload screen under Robolectric. Each test writes a blank JPEG of a chosen size
 * to the app cache. It then starts the activity with an intent naming that file, the imageFrom
 * value, the listing ref and its webser. The test then uploads or cancels. Uploads are posted to
 * StubBackend, and open() clears its photo list each time, so the assertions read the one photo
 * posted: its op, its decoded size and the answer dialog whose buttons end the activity. Native
 * graphics mode makes Bitmap encode and decode real pixels.
 */
package hk.obvotix.yuenlong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ToggleButton;
import hk.obvotix.stub.StubBackend;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The photo upload against the stub backend. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PropDetailUploadPhotoTest {
  /**
   * The cache file has the same name on every call, so each open replaces the last shot. setup()
   * takes the activity through create, start and resume before it is returned.
   */
  private PropDetailUploadPhoto open(int w, int h, int from) throws Exception {
    StubBackend.photos.clear();
    File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
    try (FileOutputStream out = new FileOutputStream(f)) {
      // Only the width and height of this image matter to the tests; its pixels are never checked.
      Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    Intent i = new Intent().putExtra("imagePath", Uri.fromFile(f).toString()).putExtra("imageFrom", from)
        .putExtra("ref", "YL1005").putExtra("webser", "r2d");
    return Robolectric.buildActivity(PropDetailUploadPhoto.class, i).setup().get();
  }

  /**
   * Gives "WIDTHxHEIGHT", e.g. "900x600", so one assertEquals compares both sides and a failure
   * shows both.
   */
  private static String size(Bitmap b) {
    return b.getWidth() + "x" + b.getHeight();
  }

  /** Uploads, checking the progress bar as each update arrives, and returns the answer dialog. */
  private static AlertDialog upload(PropDetailUploadPhoto a) throws Exception {
    a.uploadOnClick(null);
    // The cast fails the test if the send click does not leave a ProgressDialog as the latest
    // dialog.
    ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
    AsyncWait.progressToEnd(pd);
    // ProgressDialog is itself an AlertDialog, so this must be read only after the progress has
    // ended, when the answer dialog is the latest.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void takenPhotoIsUploadedAsUnitPhoto() throws Exception {
    PropDetailUploadPhoto a = open(1800, 1200, 1);
    ImageView iv = a.findViewById(R.id.imageView);
    // An 1800x1200 source is shown at 900x600, half on each side; the same size is expected in the
    // uploaded bytes below.
    assertEquals("900x600", size(((BitmapDrawable) iv.getDrawable()).getBitmap()));
    AlertDialog d = upload(a);
    assertEquals(1, StubBackend.photos.size());
    StubBackend.Photo p = StubBackend.photos.get(0);
    // This case (imageFrom 1, toggle left as is) expects op upload_unit; the other test, with
    // imageFrom 2 and the toggle checked, expects upload_view.
    assertEquals("YL1005 r2d upload_unit", p.ref + " " + p.webser + " " + p.op);
    assertEquals("900x600", size(BitmapFactory.decodeByteArray(p.jpeg, 0, p.jpeg.length)));
    assertEquals("Take photo again?", shadowOf(d).getMessage().toString());
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling the main looper runs the work posted by the click, so the result code and finishing
    // state are set before they are asserted.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    assertTrue(a.isFinishing());
  }

  @Test
  public void chosenPhotoIsUploadedAsViewPhoto() throws Exception {
    PropDetailUploadPhoto a = open(1200, 1800, 2);
    ImageView iv = a.findViewById(R.id.imageView);
    assertEquals("600x900", size(((BitmapDrawable) iv.getDrawable()).getBitmap()));
    ((ToggleButton) a.findViewById(R.id.buttonUnitView)).setChecked(true);
    // The upload here runs after the unit/view toggle is checked.
    AlertDialog d = upload(a);
    assertEquals("upload_view", StubBackend.photos.get(0).op);
    assertEquals("Choose next photo?", shadowOf(d).getMessage().toString());
    // The negative answer to "Choose next photo?" ends with RESULT_CANCELED, while the positive
    // answer in the other test gives RESULT_OK.
    d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    assertTrue(a.isFinishing());
  }

  @Test
  public void cancelReturnsCanceled() throws Exception {
    // Nothing is uploaded here, so the image size is irrelevant.
    PropDetailUploadPhoto a = open(300, 200, 1);
    a.cancelOnClick(null);
    // Cancel sets a result intent as well as the result code.
    assertNotNull(shadowOf(a).getResultIntent());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    assertTrue(a.isFinishing());
    assertTrue(StubBackend.photos.isEmpty());
  }
}

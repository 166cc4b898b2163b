/*
 * Robolectric tests that start BranchDetail with string extras, wait for its main layout to show,
 * then read its views and take the intents it starts. open copies its arguments in KEYS order, so
 * each value array needs at least ten strings in that order; fewer would throw
 * ArrayIndexOutOfBoundsException. Dialog buttons are pressed through click, which idles the main
 * looper so the click's follow-up has run before the next check reads the queue of started
 * intents.
 */
package hk.obvotix.yuenlong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A branch's detail, opened with the extras BranchList sends. */
@RunWith(AppTestRunner.class)
public class BranchDetailTest {
  /**
   * Extra names in the order open reads its arguments, so an array index picks the field: b01[3]
   * is the tel and b01[9] the photo.
   */
  private static final String[] KEYS = {"name", "caddress", "eaddress", "tel", "fax", "email", "map", "latitude", "longitude", "photo"};

  /** Fields, photo and map show; the tel row asks and calls, the email row and map open their apps. */
  @Test
  public void showsBranchAndContacts() {
    String[] b01 = {"元朗總行", "新界元朗青山公路元朗段88號地下", "G/F, 88 Castle Peak Road (Yuen Long), Yuen Long, N.T.",
        "2476 1188", "2476 1189", "yuenlong@agency.example", "https://app.property.hk/img/m01.png", "22.4447", "114.0262",
        "https://app.property.hk/img/b01.png"};
    BranchDetail d = open(b01);
    // texts joins the five contact views with "|", so this compares them with b01[1] to b01[5] and
    // skips the name at index 0.
    assertEquals(String.join("|", b01[1], b01[2], b01[3], b01[4], b01[5]), texts(d));
    assertEquals(View.VISIBLE, d.findViewById(R.id.layoutMap).getVisibility());
    TextView eaddress = d.findViewById(R.id.textEaddress);
    View row = (View) eaddress.getParent();
    // Compares the English address view's right edge with the row's inner width, so a long address
    // has to stay inside the row's padding.
    assertTrue("the address column ends within its row", eaddress.getRight() <= row.getWidth() - row.getPaddingRight());
    ImageView photo = d.findViewById(R.id.imagePhoto);
    AsyncWait.waitUntil("the photo", () -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.placeholder);

    // With CALL_PHONE granted, confirming leads straight to a call; the second test covers the
    // case without the grant.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CALL_PHONE");
    d.findViewById(R.id.tablerowTel).performClick();
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("致電元朗總行?", shadowOf(ask).getTitle().toString());
    // Here the negative button is the one that starts the call, as the next check shows.
    click(ask, AlertDialog.BUTTON_NEGATIVE);
    // started pops the next started intent, so each check uses up one; the tel value keeps its
    // inner space in the tel: URI.
    assertEquals(Intent.ACTION_CALL + " tel:2476 1188", started(d));

    d.findViewById(R.id.tablerowEmail).performClick();
    Intent chooser = shadowOf(d).getNextStartedActivity(), send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND + " [yuenlong@agency.example]",
        chooser.getAction() + " " + send.getAction() + " " + java.util.Arrays.toString(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));

    // Calls the map handler directly with a null view, so this relies on the handler not using its
    // argument; the expected URI puts latitude before longitude.
    d.mapOnClick(null);
    assertEquals(Intent.ACTION_VIEW + " http://maps.google.com/maps?q=loc:22.4447,114.0262", started(d));
  }

  /** Empty fields read "--", no map stays hidden; without CALL_PHONE the system is asked, and after a refusal the settings open. */
  @Test
  public void emptyFieldsAndNoPermission() {
    // Eaddress, fax, email, map and photo are empty here, and texts shows each empty field as
    // "--".
    BranchDetail d = open("屯門分行", "新界屯門屯順街6號地下", "", "2450 6677", "", "", "", "22.3918", "113.9771", "");
    assertEquals("新界屯門屯順街6號地下|--|2450 6677|--|--", texts(d));
    assertEquals(View.GONE, d.findViewById(R.id.layoutMap).getVisibility());

    d.findViewById(R.id.tablerowTel).performClick();
    click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
    // Without the grant the same confirmation ends in a runtime permission request, and
    // Robolectric also queues the system's REQUEST_PERMISSIONS intent checked next.
    assertEquals("[android.permission.CALL_PHONE]", java.util.Arrays.toString(shadowOf(d).getLastRequestedPermission().requestedPermissions));
    assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(d).getNextStartedActivity().getAction());
    // Marking the rationale as due stands for an earlier refusal: the second confirmation then
    // brings up a further dialog whose positive button opens the app's settings page.
    shadowOf(d.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.CALL_PHONE", true);
    d.findViewById(R.id.tablerowTel).performClick();
    click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
    click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:hk.obvotix.yuenlong", started(d));
  }

  private static BranchDetail open(String... values) {
    Intent i = new Intent(RuntimeEnvironment.getApplication(), BranchDetail.class);
    for (int k = 0; k < KEYS.length; k++) i.putExtra(KEYS[k], values[k]);
    BranchDetail d = Robolectric.buildActivity(BranchDetail.class, i).setup().get();
    // The fields are read only after layoutMain turns visible.
    AsyncWait.waitUntil("the details", () -> d.findViewById(R.id.layoutMain).getVisibility() == View.VISIBLE);
    return d;
  }

  private static String texts(BranchDetail d) {
    String s = "";
    for (int id : new int[] {R.id.textCaddress, R.id.textEaddress, R.id.textTel, R.id.textFax, R.id.textEmail}) {
      s += (s.isEmpty() ? "" : "|") + ((TextView) d.findViewById(id)).getText();
    }
    return s;
  }

  private static String started(BranchDetail d) {
    Intent i = shadowOf(d).getNextStartedActivity();
    return i.getAction() + " " + i.getDataString();
  }

  private static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    // Runs the work the click handler posted before the caller checks its effects.
    shadowOf(Looper.getMainLooper()).idle();
  }
}

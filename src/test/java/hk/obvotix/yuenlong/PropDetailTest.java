/*
 * Robolectric tests for PropDetail against the stub backend. open starts the screen with ref and
 * cestate extras and waits until layoutLoading is gone; the tests then read its views, its started
 * intents and the default SharedPreferences. Opened estates are kept under the keys
 * prophis_record0, prophis_record1 and so on.
 */
package hk.obvotix.yuenlong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The property detail screen against the stub backend. */
@RunWith(AppTestRunner.class)
public class PropDetailTest {
  private PropDetail open(String ref, String cestate) {
    Intent i = new Intent().putExtra("ref", ref).putExtra("cestate", cestate);
    PropDetail a = Robolectric.buildActivity(PropDetail.class, i).setup().get();
    // The wait ends once loading is hidden, which covers the no-record case too.
    AsyncWait.waitUntil("the listing", () -> a.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
    return a;
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  private static String record(Activity a, int i) {
    // A missing key reads as an empty string, so an unused slot prints nothing in the joined
    // checks.
    return PreferenceManager.getDefaultSharedPreferences(a).getString("prophis_record" + i, "");
  }

  /** Shows the listing's fields; each opened estate goes first in the records, without repeats. */
  @Test
  public void showsListingAndKeepsRecords() {
    PropDetail a = open("YL1001", "嘉湖山莊");
    assertEquals("天水圍嘉湖山莊麗湖居2座", a.getTitle().toString());
    assertEquals("嘉湖山莊|中層|售價 : $398萬|租金 : $13,500|建築 : 480呎|編號 : N0381",
        String.join("|", text(a, R.id.textEstate), text(a, R.id.textFloor), text(a, R.id.textPrice),
            text(a, R.id.textRent), text(a, R.id.textGross), text(a, R.id.textStockno)));
    assertEquals("嘉湖山莊", record(a, 0));
    PropDetail b = open("YL1005", "采葉庭");
    assertEquals("綠表 : $430萬", text(b, R.id.textPrice));
    // A new estate takes slot 0 and moves the older one to slot 1.
    assertEquals("采葉庭,嘉湖山莊", record(b, 0) + "," + record(b, 1));
    open("YL1001", "嘉湖山莊");
    // Reopening the first estate brings it back to slot 0 and leaves slot 2 empty, so no estate is
    // stored twice.
    assertEquals("嘉湖山莊,采葉庭,", record(b, 0) + "," + record(b, 1) + "," + record(b, 2));
  }

  /** Enquiry, mortgage and the gallery upload round trip start their screens with the right extras. */
  @Test
  public void buttonsStartScreens() {
    PropDetail a = open("YL1001", "嘉湖山莊");
    a.findViewById(R.id.buttonEnquiry).performClick();
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(PropEnquiry.class.getName() + " YL1001 k3a", i.getComponent().getClassName() + " "
        + i.getStringExtra("ref") + " " + i.getStringExtra("webser"));
    a.findViewById(R.id.buttonMortgage).performClick();
    i = shadowOf(a).getNextStartedActivity();
    // The price extra is 398 from the $398萬 sale price, the ten-thousand units that MortActivity's
    // price extra takes.
    assertEquals(MortActivity.class.getName() + " 398", i.getComponent().getClassName() + " " + i.getStringExtra("price"));
    a.findViewById(R.id.buttonUpload).performClick();
    // Item 1 of the upload dialog opens the picker, an ACTION_GET_CONTENT for images.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    Intent pick = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
    // A picked content URI starts PropDetailUploadPhoto with that URI as imagePath and imageFrom
    // 2.
    shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
    Intent up = shadowOf(a).getNextStartedActivity();
    assertEquals(PropDetailUploadPhoto.class.getName() + " content://media/7 2 YL1001 k3a",
        up.getComponent().getClassName() + " " + up.getStringExtra("imagePath") + " "
            + up.getIntExtra("imageFrom", 0) + " " + up.getStringExtra("ref") + " " + up.getStringExtra("webser"));
    // A cancelled upload opens the picker again.
    shadowOf(a).receiveResult(up, Activity.RESULT_CANCELED, null);
    assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(a).getNextStartedActivity().getAction());
  }

  /** An unknown ref shows the no-record view; a listing without a price has no mortgage button. */
  @Test
  public void noRecordAndNoPrice() {
    // The stub has no listing for XX9999, so the no-record view shows.
    assertEquals(View.VISIBLE, open("XX9999", "").findViewById(R.id.layoutNoRecord).getVisibility());
    PropDetail a = open("YL1003", "嘉湖山莊");
    // Without a sale price the price reads "--" and the mortgage button is gone.
    assertEquals("售價 : --", text(a, R.id.textPrice));
    assertEquals(View.GONE, a.findViewById(R.id.buttonMortgage).getVisibility());
  }
}

/*
 * Robolectric tests for MortCalExDetail. start opens it with fixed extras (a 2,000,000 price, a
 * 70% loan, 25 years and a 2.5% rate) and waits for the list adapter; rows then reads amounts and
 * ticks by list position, and tap clicks a row. The expected strings depend on the fixed order of
 * the list's rows. The last test builds the activity without running its lifecycle and calls its
 * duty and insurance methods directly, without touching any views.
 */
package hk.obvotix.yuenlong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The mortgage detail screen and the rules behind its rows. */
@RunWith(AppTestRunner.class)
public class MortCalExDetailTest {
  /**
   * Set by start, which each UI test calls first.
   */
  private MortCalExDetail a;
  private ListView lv;

  private void start() {
    Intent i = new Intent(RuntimeEnvironment.getApplication(), MortCalExDetail.class)
        .putExtra("price", "2000000").putExtra("loan", "70").putExtra("years", "25")
        .putExtra("interestrate", "2.5").putExtra("exrateCNY", (String) null).putExtra("updateTimeCNY", "");
    a = Robolectric.buildActivity(MortCalExDetail.class, i).setup().get();
    lv = a.findViewById(android.R.id.list);
    AsyncWait.waitUntil("the rows", () -> lv.getAdapter() != null);
  }

  private View row(int pos) {
    // Inflates a fresh row each time, so the view shows the adapter's current state and not a
    // recycled one.
    return lv.getAdapter().getView(pos, null, lv);
  }

  /** The amounts of the rows, each followed by "+" when ticked. */
  private String rows(int... pos) {
    StringBuilder b = new StringBuilder();
    for (int p : pos) {
      View v = row(p);
      b.append(b.length() > 0 ? " " : "").append(((TextView) v.findViewById(R.id.textAmount)).getText());
      if (((CheckBox) v.findViewById(R.id.checkboxSelected)).isChecked()) b.append("+");
    }
    return b.toString();
  }

  private void tap(int pos) {
    // The clicked view is a freshly built row, and its position doubles as the id.
    lv.performItemClick(row(pos), pos, pos);
  }

  /** The rows show the mortgage terms and stamp duties, with the default rows ticked and totalled. */
  @Test
  public void showsTermsDutiesAndDefaultTotal() {
    start();
    // A 70% loan on $2,000,000 is $1,400,000, which leaves the $600,000 down payment; row 2 is
    // ticked by default.
    assertEquals("$2,000,000 $600,000+ $1,400,000 $6,281 $484,190", rows(1, 2, 3, 4, 8));
    assertEquals("2.5% 300-term 5.5%", rows(5, 10));
    assertEquals("$100+ $300,000 $30,000 $300,000", rows(26, 27, 28, 29));
    assertEquals("$40,000+ $28,000+ $693,425", rows(16, 17, 31));
  }

  /** A tap toggles a row in the total, the stamp duty rows exclude one another, and the menu resets the ticks. */
  @Test
  public void tapsToggleRowsAndMenuResets() {
    start();
    tap(16);
    // Unticking row 16 takes its $40,000 off the total: 693,425 − 40,000 = 653,425.
    assertEquals("$40,000 $653,425", rows(16, 31));
    tap(28);
    // Ticking row 28 unticks row 26: 653,425 − 100 + 30,000 = 683,325.
    assertEquals("$100 $300,000 $30,000+ $683,325", rows(26, 27, 28, 31));
    tap(27);
    // Row 27 replaces row 28: 683,325 − 30,000 + 300,000 = 953,325.
    assertEquals("$100 $300,000+ $30,000 $953,325", rows(26, 27, 28, 31));
    tap(26);
    // Row 26 replaces row 27: 953,325 − 300,000 + 100 = 653,425.
    assertEquals("$100+ $300,000 $30,000 $653,425", rows(26, 27, 28, 31));
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("[Reset Initial Expenses, Cancel]", Arrays.toString(shadowOf(d).getItems()));
    // Item 0 restores the default ticks, so row 16 is ticked again and the total is back at
    // $693,425.
    shadowOf(d).clickOnItem(0);
    assertEquals("$40,000+ $100+ $693,425", rows(16, 26, 31));
  }

  /** Detail loads the detail page with its cid; share sends the text summary. */
  @Test
  public void detailPageAndShare() throws Exception {
    start();
    a.findViewById(R.id.btnDetail).performClick();
    String url = shadowOf((WebView) a.findViewById(R.id.layoutDetailWebview)).getLastLoadedUrl();
    assertTrue(url, url.startsWith("https://agent-portal.example/agent/rss/mortgage2v_detail.php?lang=en&agtcode=YL001&model="));
    // The query up to "&cid=" is signed, and cid must be the lowercase hex MD5 of that prefix
    // followed by the KEY_MORTGAGE string.
    int c = url.indexOf("&cid=");
    assertTrue(url, url.substring(0, c).endsWith("&p=2000000&l=70&y=25&i=2.5"));
    byte[] md5 = MessageDigest.getInstance("MD5").digest((url.substring(0, c) + a.getString(R.string.KEY_MORTGAGE)).getBytes("UTF-8"));
    // %032x keeps the leading zeros that BigInteger drops, and c + 5 skips the five characters of
    // "&cid=".
    assertEquals(String.format("%032x", new BigInteger(1, md5)), url.substring(c + 5));
    ((ViewGroup) a.findViewById(R.id.segmentType).getParent()).getChildAt(1).performClick();
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    String text = send.getStringExtra(Intent.EXTRA_TEXT);
    // The summary must hold the price, the first-property duty and the total, and must leave out
    // the Non Res Property line.
    assertTrue(text, text.contains("Property Price : $2,000,000\n") && text.contains("First Property : $100\n")
        && text.contains("\nInitial Expenses : $693,425\n") && !text.contains("Non Res Property"));
  }

  /** The stamp duty scales at both sides of each band edge, and the mortgage insurance tables and bands. */
  @Test
  public void stampDutyAndInsuranceRules() {
    // No setup, so no views exist; only the calculation methods are called.
    MortCalExDetail d = Robolectric.buildActivity(MortCalExDetail.class).get();
    // Pairs of price and expected duty, taken two at a time by the loop; sd and dsd have the same
    // length, so one index walks both.
    long[] sd = {2000000, 100, 2000001, 101, 2351760, 35276, 2351761, 35277, 3000000, 45000, 3000001, 45001,
        3290320, 74032, 3290321, 74033, 4000000, 90000, 4000001, 90001, 4428570, 132857, 4428571, 132858,
        6000000, 180000, 6000001, 180001, 6720000, 252000, 6720001, 252001, 20000000, 750000, 20000001, 750001,
        21739120, 923912, 21739121, 923913};
    long[] dsd = {2000000, 30000, 2000001, 30001, 2176470, 65294, 2176471, 65295, 3000000, 90000, 3000001, 90001,
        3290330, 148066, 3290331, 148065, 4000000, 180000, 4000001, 180001, 4428580, 265716, 4428581, 265715,
        6000000, 360000, 6000001, 360001, 6720000, 504000, 6720001, 504001, 20000000, 1500000, 20000001, 1500001,
        21739130, 1847826, 21739131, 1847827};
    for (int i = 0; i < sd.length; i += 2) {
      // A delta of 0 means that each duty must match exactly.
      assertEquals("getStampDuty " + sd[i], sd[i + 1], d.getStampDuty(sd[i]), 0);
      assertEquals("getStampDutyDSD " + dsd[i], dsd[i + 1], d.getStampDutyDSD(dsd[i]), 0);
    }
    // A price past the last edge in the tables.
    assertEquals(1011500, d.getStampDuty(23800000), 0);
    // getMortgageInsurance takes price, loan and years, and each expected premium is the loan
    // times a rate, within 0.01; for example 3,600,000 × 0.0410 = 147,600.
    assertEquals(3600000 * 0.0410, d.getMortgageInsurance(4000000, 3600000, 25), 0.01);
    assertEquals(3600090 * 0.0472, d.getMortgageInsurance(4000100, 3600090, 25), 0.01);
    assertEquals(4450000 * 0.0410, d.getMortgageInsurance(5000000, 4450000, 25), 0.01);
    assertEquals(4800000 * 0.0200, d.getMortgageInsurance(6000000, 4800000, 25), 0.01);
    assertEquals(4800080 * 0.0230, d.getMortgageInsurance(6000100, 4800080, 25), 0.01);
    assertEquals(3400000 * 0.0295, d.getMortgageInsurance(4000000, 3400000, 25), 0.01);
    assertEquals(3400400 * 0.0410, d.getMortgageInsurance(4000000, 3400400, 25), 0.01);
    assertEquals(2400004 * 0.0185, d.getMortgageInsurance(4000000, 2400004, 20), 0.01);
    // A 2,400,000 loan on 4,000,000 gives no premium, and neither does a 31-year term.
    assertEquals(0, d.getMortgageInsurance(4000000, 2400000, 25), 0);
    assertEquals(0, d.getMortgageInsurance(4000000, 3600000, 31), 0);
  }
}

/*
 * Robolectric tests for the MortCalEx calculator inside MortActivity, which btnMP, btnPrice and
 * btnYears switch between payment, price and years modes. start passes the price extra and idles
 * the main looper so the fragment has filled its fields. edit then types into one field and at
 * once compares the other fields, which are recalculated without any button press. buttonCal and
 * buttonCal3 either show an alert or start MortCalExDetail with string extras.
 */
package hk.obvotix.yuenlong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The mortgage calculator (MortCalEx in MortActivity). */
@RunWith(AppTestRunner.class)
public class MortCalExTest {
  /**
   * Set by start, which each UI test calls first.
   */
  private MortActivity a;

  private void start(String price) {
    Intent i = new Intent(RuntimeEnvironment.getApplication(), MortActivity.class).putExtra("price", price);
    a = Robolectric.buildActivity(MortActivity.class, i).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String t(int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /** Types text into a field (none for 0) and checks the fields shown, joined by " | ". */
  private void edit(int id, String text, String expected, int... shown) {
    // An id of 0 skips typing so the current state can be checked; the comparison follows setText
    // directly, without idling the looper.
    if (id != 0) ((EditText) a.findViewById(id)).setText(text);
    StringBuilder b = new StringBuilder();
    for (int v : shown) b.append(b.length() > 0 ? " | " : "").append(t(v));
    assertEquals(expected, b.toString());
  }

  /** The price extra seeds the monthly payment mode, whose figures follow each field. */
  @Test
  public void monthlyPaymentMode() {
    start("500");
    int la = R.id.editTextLoanAmount, mp = R.id.textViewMonthlyPayment;
    // The price extra is in units of ten thousand: 500 gives 5,000,000, and the default 70% loan
    // gives 3,500,000.
    edit(0, null, "5,000,000 | 3,500,000 | HK$ 15,702", R.id.editTextPrice, la, mp);
    edit(R.id.editTextPrice, "6000000", "4,200,000 | HK$ 18,842", la, mp);
    // A 60% loan on 6,000,000 is 3,600,000, which leaves a 2,400,000 down payment.
    edit(R.id.editTextLoan, "60", "3,600,000 | HK$ 2,400,000 | HK$ 16,150", la, R.id.textViewDownPayment, mp);
    // A typed loan amount works backwards: 3,000,000 of 6,000,000 sets the loan field to 50%.
    edit(la, "3000000", "50 | HK$ 3,000,000 | HK$ 13,459", R.id.editTextLoan, R.id.textViewDownPayment, mp);
    edit(R.id.editTextYears, "20", "HK$ 15,897", mp);
    edit(R.id.editTextInterestRate, "3", "HK$ 16,638", mp);
  }

  /** A fractional price seed rounds to whole dollars; an emptied field, even the price mode's loan %, is reported and opens nothing. */
  @Test
  public void emptiedFieldsAreReported() {
    // 433.8 × 10,000 = 4,338,000, shown without decimals.
    start("433.8");
    edit(0, null, "4,338,000", R.id.editTextPrice);
    int[] fields = {R.id.editTextYears, R.id.editTextPrice};
    String[] refill = {"25", "5000000"}, message = {"Please input the year", "Please input the price"};
    // Each pass empties one field, expects its own message and no started screen, then refills the
    // field so the next pass sees only its own field empty.
    for (int k = 0; k < 2; k++) {
      ((EditText) a.findViewById(fields[k])).setText("");
      a.findViewById(R.id.buttonCal).performClick();
      assertEquals(message[k], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
      assertEquals(null, shadowOf(a).getNextStartedActivity());
      ((EditText) a.findViewById(fields[k])).setText(refill[k]);
    }
    a.findViewById(R.id.btnPrice).performClick();
    // With the price mode's loan % emptied, its figures drop to HK$ 0; back in the payment mode,
    // calculate then reports the price as missing even though editTextPrice was refilled.
    edit(R.id.editTextLoan2, "", "HK$ 0 | HK$ 0", R.id.textViewDownPayment2, R.id.textViewPrice2);
    a.findViewById(R.id.btnMP).performClick();
    a.findViewById(R.id.buttonCal).performClick();
    assertEquals("Please input the price", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertEquals(null, shadowOf(a).getNextStartedActivity());
  }

  /** In the price mode the loan amount keeps step with the price as years and rate change. */
  @Test
  public void priceMode() {
    start("500");
    a.findViewById(R.id.btnPrice).performClick();
    int la = R.id.editTextLoanAmount2, p = R.id.textViewPrice2, dp = R.id.textViewDownPayment2;
    // The price mode starts from the payment mode's figures: a 15,702 payment carries a 3,500,000
    // loan, which at 70% means a 5,000,000 price.
    edit(0, null, "15,702 | 3,500,000 | HK$ 5,000,000", R.id.editTextMonthlyPayment2, la, p);
    edit(R.id.editTextYears2, "20", "2,963,184 | HK$ 4,233,121", la, p);
    edit(R.id.editTextInterestRate2, "3", "2,831,242 | HK$ 4,044,631", la, p);
    // At 80%, 2,831,242 ÷ 0.8 = 3,539,052.5 shows as 3,539,052, and the down payment is the
    // remaining 707,810.
    edit(R.id.editTextLoan2, "80", "HK$ 707,810 | HK$ 3,539,052", dp, p);
    edit(R.id.editTextMonthlyPayment2, "20000", "3,606,218 | HK$ 901,555 | HK$ 4,507,773", la, dp, p);
  }

  /** The years mode follows each field; calculate refuses a payment that cannot repay, else opens the detail. */
  @Test
  public void yearsModeAndCalculate() {
    start("600");
    a.findViewById(R.id.btnYears).performClick();
    int la = R.id.editTextLoanAmount3, y = R.id.textViewYears3;
    edit(0, null, "6,000,000 | 4,200,000 | 25", R.id.editTextPrice3, la, y);
    edit(R.id.editTextMonthlyPayment3, "16000", "HK$ 1,800,000 | 31", R.id.textViewDownPayment3, y);
    edit(R.id.editTextPrice3, "5000000", "3,500,000 | 24", la, y);
    edit(R.id.editTextLoan3, "60", "3,000,000 | 19", la, y);
    edit(la, "3600000", "72 | 25", R.id.editTextLoan3, y);
    edit(R.id.editTextInterestRate3, "4", "34", y);
    // A payment of 100 is below the monthly interest on 3,600,000 at 4% (12,000), so the years
    // field shows Incorrect Input!.
    edit(R.id.editTextMonthlyPayment3, "100", "Incorrect Input!", y);
    a.findViewById(R.id.buttonCal3).performClick();
    assertEquals("Incorrect Input!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertEquals(null, shadowOf(a).getNextStartedActivity());
    edit(R.id.editTextMonthlyPayment3, "16000", "34", y);
    a.findViewById(R.id.buttonCal3).performClick();
    Intent next = shadowOf(a).getNextStartedActivity();
    assertEquals(MortCalExDetail.class.getName(), next.getComponent().getClassName());
    Bundle x = next.getExtras();
    // Extras are strings: the loan is the percentage, and the rate keeps one decimal, so 4 becomes
    // 4.0.
    assertEquals("5000000 72 34 4.0", x.getString("price") + " " + x.getString("loan") + " " + x.getString("years") + " " + x.getString("interestrate"));
  }

  /** The word amount shows for the amount field in focus; reset restores the defaults. */
  @Test
  public void wordAmountAndReset() throws Exception {
    start("500");
    // mortCalExLayout is private, so it is read from the activity's fragment by reflection; w is
    // the word-amount view checked below.
    Field f = MortCalEx.class.getDeclaredField("mortCalExLayout");
    f.setAccessible(true);
    MortCalExLayout w = (MortCalExLayout) f.get(a.fragment);
    a.findViewById(R.id.editTextLoan).requestFocus();
    a.findViewById(R.id.editTextPrice).requestFocus();
    // The attach is checked only after idling, once the focus change has run.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(w.isAttachedToWindow());
    assertEquals("500萬", ((TextView) w.getChildAt(0)).getText().toString());
    ((EditText) a.findViewById(R.id.editTextPrice)).setText("123456789");
    // Digits are grouped in fours from the right: 1|2345|6789 reads as 1億2345萬6789.
    assertEquals("1億2345萬6789", ((TextView) w.getChildAt(0)).getText().toString());
    a.findViewById(R.id.editTextYears).requestFocus();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(w.isAttachedToWindow());
    ((EditText) a.findViewById(R.id.editTextLoan)).setText("60");
    ((EditText) a.findViewById(R.id.editTextYears)).setText("30");
    ((EditText) a.findViewById(R.id.editTextInterestRate)).setText("3");
    a.findViewById(R.id.editTextPrice).requestFocus();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(w.isAttachedToWindow());
    a.findViewById(R.id.buttonReset).performClick();
    // Reset detaches the word view at once, with no idling.
    assertFalse(w.isAttachedToWindow());
    edit(0, null, "5,000,000 | 70 | 25 | 2.5 | HK$ 15,702", R.id.editTextPrice, R.id.editTextLoan,
        R.id.editTextYears, R.id.editTextInterestRate, R.id.textViewMonthlyPayment);
  }

  /** getYears gives whole years, and -1 once the payments take 1189 months or never repay. */
  @Test
  public void getYearsMarksUnrepayableWithMinusOne() {
    MortCalEx m = (MortCalEx) Robolectric.buildActivity(MortActivity.class).setup().get().fragment;
    // In these cases the result is the first argument ÷ 12 rounded down: 299 gives 24, 1188 gives
    // exactly 99, and 1189 gives -1.
    assertEquals(24, m.getYears(299, 0));
    assertEquals(99, m.getYears(1188, 0));
    assertEquals(-1, m.getYears(1189, 0));
    // A nonzero second argument can also give -1, and so can an infinite first one.
    assertEquals(-1, m.getYears(100, 0.01));
    assertEquals(-1, m.getYears(Double.POSITIVE_INFINITY, 0.001));
  }
}

/*
 * Covers the search form (PropSearcherActivity) and its result list (PropList), with results
 * served from StubBackend's listing data. The first two tests drive the form: spinner contents,
 * seek-bar labels, reset, and the extras the search button sends. The other tests build PropList
 * intents directly with search(), open them with open(), which waits for the loading layout to
 * hide, and read results through refs(), which taps each loaded row and collects the ref from the
 * PropDetail intent. Paging, the list-type segment, and the no-record and failed-feed states are
 * checked this way.
 */
package hk.obvotix.yuenlong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import hk.obvotix.stub.StubBackend;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The property search form and its results. */
@RunWith(AppTestRunner.class)
public class PropSearchTest {
  /**
   * SPINNERS, BARS and LABELS line up by index k. KEYS holds the four spinner extras and then the
   * four bar extras, the order used by the chosen array in searchListsMatches.
   */
  private static final int[] SPINNERS = {R.id.spinnerDistrict, R.id.spinnerLstype, R.id.spinnerLevel, R.id.spinnerUsage};
  private static final int[] BARS = {R.id.seekBarArea, R.id.seekBarSaleable, R.id.seekBarPrice, R.id.seekBarRent};
  private static final int[] LABELS = {R.id.textViewAreaValue, R.id.textViewSaleableValue, R.id.textViewPriceValue, R.id.textViewRentValue};
  private static final String[] KEYS = {"district", "lstype", "level", "usage", "area", "saleable", "price", "rent"};

  /**
   * The form sends the chosen indices; PropList lists the matches in its wording. YL1014 (gross
   * 380, saleable 290) is left out by the saleable range alone.
   */
  @Test
  public void searchListsMatches() {
    PropSearcherActivity form = Robolectric.buildActivity(PropSearcherActivity.class).setup().get();
    // The first four values are spinner positions and the last four are seek-bar steps, in KEYS
    // order.
    int[] chosen = {1, 2, 0, 1, 2, 2, 0, 0};
    for (int k = 0; k < 4; k++) {
      ((Spinner) form.findViewById(SPINNERS[k])).setSelection(chosen[k]);
      ((SeekBar) form.findViewById(BARS[k])).setProgress(chosen[k + 4]);
    }
    form.findViewById(R.id.buttonSearch).performClick();
    Intent i = shadowOf(form).getNextStartedActivity();
    assertEquals(PropList.class.getName(), i.getComponent().getClassName());
    // Each extra carries the raw position or step, and the key is named in the failure message.
    for (int k = 0; k < 8; k++) assertEquals(KEYS[k], chosen[k], i.getIntExtra(KEYS[k], -1));
    // An empty building field is sent as "" rather than being left out.
    assertEquals("", i.getStringExtra("building"));

    PropList list = open(i);
    assertEquals("[YL1001, YL1003]", refs(list).toString());
    // A row shows gross area, price and rent; a listing without a price shows "--" in the second
    // row.
    assertEquals("建築 : 480呎|售價 : $398萬|租金 : $13,500", row(list, 0));
    assertEquals("建築 : 412呎|售價 : --|租金 : $11,800", row(list, 1));
    ((ListView) list.findViewById(R.id.listView)).performItemClick(null, 1, 0);
    // refs() already took the intents from its own taps, so this reads the intent from the tap on
    // row 1.
    assertEquals("嘉湖山莊", shadowOf(list).getNextStartedActivity().getStringExtra("cestate"));
  }

  /** Spinners hold their arrays, bar labels follow the steps, reset clears all. */
  @Test
  public void formStepsAndReset() {
    PropSearcherActivity form = Robolectric.buildActivity(PropSearcherActivity.class).setup().get();
    String[] items = {"全部地區 元朗 屯門", "全部 出售 出租", "任何樓層 低層 中層 高層", "任何用途 住宅 村屋 商舖 車位 工商"};
    for (int k = 0; k < 4; k++) {
      Spinner s = form.findViewById(SPINNERS[k]);
      String got = "";
      // Each item is prefixed with a space, hence the leading space added to the expected string.
      for (int p = 0; p < s.getCount(); p++) got += " " + s.getItemAtPosition(p);
      assertEquals(" " + items[k], got);
      // The last item is selected so that reset has something to clear.
      s.setSelection(s.getCount() - 1);
    }
    // Each entry holds the label at step 0 and then the label at the bar's maximum, separated by
    // one space.
    String[] steps = {"任何面積 1000呎或以上", "任何面積 1000呎或以上", "任何售價 1500萬或以上", "任何租金 20000元或以上"};
    for (int k = 0; k < 4; k++) {
      SeekBar bar = form.findViewById(BARS[k]);
      // At the maximum the label must be the second word; after reset it must be the first.
      bar.setProgress(bar.getMax());
      assertEquals(steps[k].split(" ")[1], label(form, k));
    }
    ((EditText) form.findViewById(R.id.editTextBuilding)).setText("形點");
    form.findViewById(R.id.buttonReset).performClick();
    for (int k = 0; k < 4; k++) {
      assertEquals(0, ((Spinner) form.findViewById(SPINNERS[k])).getSelectedItemPosition());
      assertEquals(0, ((SeekBar) form.findViewById(BARS[k])).getProgress());
      assertEquals(steps[k].split(" ")[0], label(form, k));
    }
    assertEquals("", ((EditText) form.findViewById(R.id.editTextBuilding)).getText().toString());
  }

  /** Each criterion group reaches the feed: only matching listings are listed. */
  @Test
  public void eachCriterionFilters() {
    // Each case holds an extra key, its value and the expected refs in data order. The building
    // case takes a String value, which search() handles separately.
    Object[][] cases = {
        {"district", 2, "[TM2001, TM2002, TM2003, TM2004, TM2005, TM2006, TM2007, TM2008, TM2009, TM2010]"},
        {"usage", 4, "[YL1002, YL1005, YL1009, YL1013, TM2001, TM2005, TM2009]"},
        {"level", 1, "[YL1003, YL1006, YL1010, YL1013, YL1015, TM2003, TM2006, TM2009]"},
        {"building", "形點", "[YL1008, YL1009, YL1010]"},
        {"area", 4, "[YL1009, YL1015, TM2005]"},
        {"price", 3, "[YL1001, YL1006, YL1012]"},
        {"rent", 2, "[YL1010, YL1014, TM2009]"}};
    // The message "key=value" identifies the failing case.
    for (Object[] c : cases) assertEquals(c[0] + "=" + c[1], c[2], refs(open(search(c[0], c[1]))).toString());
  }

  /** Of 25 results the first page holds 20; reaching the list's end loads the other 5. */
  @Test
  public void secondPageAtListEnd() {
    // With every extra at 0 and no building, 25 listings match, and only the first page of 20 is
    // loaded at first.
    PropList list = open(search());
    assertEquals(20, refs(list).size());
    ListView lv = list.findViewById(R.id.listView);
    // Asking the adapter for row 20, past the first page, reaches the list end and starts the
    // second page; the wait polls until item 24 is filled.
    lv.getAdapter().getView(20, null, lv);
    AsyncWait.waitUntil("the second page", () -> lv.getAdapter().getItem(24) != null);
    List<String> refs = refs(list);
    // 25 distinct refs means the second page repeats no row from the first.
    assertEquals(25, refs.stream().distinct().count());
    assertEquals("TM2010", refs.get(24));
  }

  /** The segment shows the chosen list type; switching it reloads. */
  @Test
  public void segmentSwitchesListType() {
    PropList list = open(search("building", "采葉庭", "lstype", 1));
    // lstype 1 is expected to check the btnS segment.
    assertEquals(R.id.btnS, ((RadioGroup) list.findViewById(R.id.segmentLstype)).getCheckedRadioButtonId());
    assertEquals("[YL1005, YL1006]", refs(list).toString());
    // This listing's price line is labelled 綠表 where searchListsMatches shows 售價.
    assertEquals("建築 : 560呎|綠表 : $430萬|租金 : --", row(list, 0));
    int[] segments = {R.id.btnL, R.id.btnAll};
    String[] want = {"[YL1007]", "[YL1005, YL1006, YL1007]"};
    ListView lv = list.findViewById(R.id.listView);
    for (int k = 0; k < 2; k++) {
      // Before each switch, the test asks for the last row and waits until it is filled, so the
      // switch starts from a fully loaded list.
      lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
      AsyncWait.waitUntil("the list end", () -> lv.getAdapter().getItem(lv.getAdapter().getCount() - 1) != null);
      list.findViewById(segments[k]).performClick();
      // The reload counts as done once the loading layout is hidden again.
      AsyncWait.waitUntil("the reload", () -> list.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
      assertEquals(want[k], refs(list).toString());
    }
  }

  /** No match shows the no-record view; a failed feed too, under the connection-failed dialog. */
  @Test
  public void noRecordAndFailedFeed() {
    PropList none = open(search("building", "無此樓"));
    assertEquals(View.VISIBLE, none.findViewById(R.id.layoutNoRecord).getVisibility());
    assertEquals(View.GONE, none.findViewById(R.id.layoutList).getVisibility());
    // An empty result shows only the no-record view, with no dialog.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    StubBackend.failing = true;
    try {
      PropList failed = open(search());
      // With the feed answering HTTP 500, the list shows the connection-failed dialog and also the
      // no-record view.
      assertEquals("未能連接伺服器，請檢查網絡連線後再試。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
      assertEquals(View.VISIBLE, failed.findViewById(R.id.layoutNoRecord).getVisibility());
    } finally {
      StubBackend.failing = false;
    }
  }

  /** PropSearcher's extras: 0 and no building but for the given keys. */
  private static Intent search(Object... kv) {
    Intent i = new Intent(RuntimeEnvironment.getApplication(), PropList.class);
    // By default every KEYS extra is 0 and building is "", as the form sends when nothing is
    // chosen.
    for (String k : KEYS) i.putExtra(k, 0);
    i.putExtra("building", "");
    for (int k = 0; k < kv.length; k += 2) {
      // Only a String value in the first pair is taken as the building, and its key name is not
      // checked. Every other pair needs a String key and an Integer value. For example,
      // search("building", "采葉庭", "lstype", 1) sets building and then lstype=1.
      if (k == 0 && kv[1] instanceof String) i.putExtra("building", (String) kv[1]);
      else i.putExtra((String) kv[k], (Integer) kv[k + 1]);
    }
    return i;
  }

  private static PropList open(Intent i) {
    PropList list = Robolectric.buildActivity(PropList.class, i).setup().get();
    // A hidden loading layout marks that the first page has finished loading or failing; only then
    // are rows read.
    AsyncWait.waitUntil("the results", () -> list.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
    return list;
  }

  /** The refs that taps on the listed rows open in PropDetail. */
  private static List<String> refs(PropList list) {
    ListView lv = list.findViewById(R.id.listView);
    List<String> refs = new ArrayList<>();
    // Rows not yet loaded read as null, so this collects only the rows loaded so far, e.g. 20
    // before the second page arrives; a missing adapter gives an empty list.
    for (int p = 0; lv.getAdapter() != null && lv.getAdapter().getItem(p) != null; p++) {
      lv.performItemClick(null, p, 0);
      Intent i = shadowOf(list).getNextStartedActivity();
      // Every listed row must open PropDetail.
      assertEquals(PropDetail.class.getName(), i.getComponent().getClassName());
      refs.add(i.getStringExtra("ref"));
    }
    return refs;
  }

  private static String row(PropList list, int p) {
    ListView lv = list.findViewById(R.id.listView);
    // A fresh row view is built from the adapter for position p, so the test does not depend on
    // what is on screen.
    View v = lv.getAdapter().getView(p, null, lv);
    return ((TextView) v.findViewById(R.id.textGross)).getText() + "|" + ((TextView) v.findViewById(R.id.textPrice)).getText() + "|"
        + ((TextView) v.findViewById(R.id.textRent)).getText();
  }

  private static String label(PropSearcherActivity form, int k) {
    return ((TextView) form.findViewById(LABELS[k])).getText().toString();
  }
}

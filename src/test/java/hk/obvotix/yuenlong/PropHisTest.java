/*
 * Checks the viewing history screen. Estate names saved in the default SharedPreferences under
 * numbered keys appear as one list row per slot, and tapping a filled row starts PropList with
 * that name as the building extra.
 */
package hk.obvotix.yuenlong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The viewing records. */
@RunWith(AppTestRunner.class)
public class PropHisTest {
  /** Saved estate names are listed; a tap opens PropList for one, on an empty slot nothing. */
  @Test
  public void listsRecordsAndOpensBuilding() {
    // Slot 1 is left unset so an empty row appears between the two names. commit() writes
    // synchronously, so the activity reads both values when it is created.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("prophis_record0", "嘉湖山莊").putString("prophis_record2", "形點").commit();
    PropHis his = Robolectric.buildActivity(PropHis.class).setup().get();
    ListView lv = his.findViewById(R.id.listView);
    // The adapter is set only once the records are loaded, so the test polls until it appears.
    AsyncWait.waitUntil("the records", () -> lv.getAdapter() != null);
    StringBuilder names = new StringBuilder();
    // Reads three slots; the empty middle slot gives empty text, hence "||" in the expected
    // string.
    for (int p = 0; p < 3; p++) names.append(((TextView) lv.getAdapter().getView(p, null, lv)).getText()).append('|');
    assertEquals("嘉湖山莊||形點|", names.toString());

    // Position 1 is the empty slot, and tapping it must start nothing.
    lv.performItemClick(null, 1, 0);
    assertNull(shadowOf(his).getNextStartedActivity());
    lv.performItemClick(null, 2, 0);
    Intent i = shadowOf(his).getNextStartedActivity();
    assertEquals(PropList.class.getName(), i.getComponent().getClassName());
    assertEquals("形點", i.getStringExtra("building"));
  }
}

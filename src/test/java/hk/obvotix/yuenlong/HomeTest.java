/*
 * Robolectric tests for the splash screen and MainActivity's two pages, run against StubBackend,
 * whose static failing flag turns its feeds into errors. The splash tests wait with Thread.sleep
 * and then idle the main looper, so that any delayed start that is due runs before the checks. The
 * home tests go through start, which waits until both feeds have filled the views, and then take
 * the started intents one at a time with next. Dialogs are counted through ShadowDialog's list of
 * shown dialogs, so these counts assume that the list is empty when each test begins.
 */
package hk.obvotix.yuenlong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import hk.obvotix.stub.StubBackend;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The splash screen, the home page's hot lists and the branch list, against the stub backend. */
@RunWith(AppTestRunner.class)
public class HomeTest {
  /**
   * The failure text that every failure dialog in this class is compared with.
   */
  private static final String FAILED = "未能連接伺服器，請檢查網絡連線後再試。";

  /** With a network the splash opens MainActivity after its 2 s delay and finishes; once after a rotation, not after leaving. */
  @Test
  public void splashOpensMain() throws Exception {
    // Wall-clock start, checked against 1800 ms, not the full 2000, to show that MainActivity did
    // not open before the delay.
    long t0 = System.currentTimeMillis();
    SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
    // peek leaves the intent in the queue, so the get that follows can still check its class.
    AsyncWait.waitUntil("MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
    assertTrue(System.currentTimeMillis() - t0 >= 1800);
    assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    AsyncWait.waitUntil("the splash to finish", splash::isFinishing);

    // A splash recreated as on rotation must still start MainActivity once, and one that is
    // finished and destroyed before its delay must start nothing. These starts are read through
    // splash's shadow, so this relies on that queue being shared: one MainActivity intent and then
    // null means exactly one start between the two.
    Robolectric.buildActivity(SplashScreen.class).setup().recreate();
    ActivityController<SplashScreen> left = Robolectric.buildActivity(SplashScreen.class).setup();
    left.get().finish();
    left.pause().stop().destroy();
    Thread.sleep(2500);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    assertNull(shadowOf(splash).getNextStartedActivity());
  }

  /** With no network, or one not connected, the splash shows the failure dialog, stays and opens nothing. */
  @Test
  public void splashWithoutNetworkStays() throws Exception {
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network means no network at all; the next case sets one that exists but is
    // disconnected.
    shadowOf(cm).setActiveNetworkInfo(null);
    SplashScreen none = Robolectric.buildActivity(SplashScreen.class).setup().get();
    assertEquals(FAILED, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    SplashScreen down = Robolectric.buildActivity(SplashScreen.class).setup().get();
    // One failure dialog from each splash, both shown during setup with no waiting.
    assertEquals(2, ShadowDialog.getShownDialogs().size());
    // Waits past the 2 s delay so that any start either splash had scheduled would be due before
    // the checks.
    Thread.sleep(2500);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(none).getNextStartedActivity());
    assertFalse(none.isFinishing() || down.isFinishing());
  }

  /** The home page shows both hot lists, and its taps and buttons open their screens. */
  @Test
  public void homeShowsHotLists() {
    MainActivity main = start();
    GridView sale = main.findViewById(R.id.hotListGridView);
    GridView lease = main.findViewById(R.id.hotListGridView2);
    // Item counts from the stub feeds: eight sale items and seven lease items.
    assertEquals(8, sale.getAdapter().getCount());
    assertEquals(7, lease.getAdapter().getCount());
    // A null convertView makes the adapter inflate a new row; position 4 is checked for building,
    // area and price.
    assertRow(sale.getAdapter().getView(4, null, sale), "元福大廈", "250呎", "$158萬");
    View row = lease.getAdapter().getView(0, null, lease);
    ImageView photo = row.findViewById(R.id.imagePhoto);
    AsyncWait.waitUntil("the thumbnail", () -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.placeholder);
    // Passing the loaded row back as convertView recycles it for position 1, and its photo must
    // return to the placeholder at once, so a reused row never keeps the previous item's
    // thumbnail.
    assertRow(lease.getAdapter().getView(1, row, lease), "嘉湖山莊", "412呎", "$11,800");
    assertEquals(R.drawable.placeholder, shadowOf(photo.getDrawable()).getCreatedFromResId());

    // A null view with position 1 is enough to drive the grid's click listener; the detail intent
    // carries that item's ref.
    sale.performItemClick(null, 1, 0);
    assertDetail(next(main, PropDetail.class), "YL1002");
    lease.performItemClick(null, 1, 0);
    assertDetail(next(main, PropDetail.class), "YL1003");
    main.findViewById(R.id.btnlisting).performClick();
    next(main, PropSearcherActivity.class);
    main.findViewById(R.id.btnMore).performClick();
    // The More button passes an empty building extra; a missing extra would read as null and fail
    // this check.
    assertEquals("", next(main, PropList.class).getStringExtra("building"));
  }

  /** The Branches page lists the feed's branches with their photos and a tap opens the branch's detail. */
  @Test
  public void branchesListAndOpen() {
    MainActivity main = start();
    main.findViewById(R.id.btnBranch).performClick();
    // The Branches button moves the pager to page 1.
    assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    ListView list = main.findViewById(R.id.listView);
    // The count comes from the adapter wrapped by BranchList.ListAdapter: three branches.
    assertEquals(3, ((BranchList.ListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
    View r0 = list.getAdapter().getView(0, null, list), r2 = list.getAdapter().getView(2, null, list);
    assertEquals("元朗總行 電話 : 2476 1188 傳真 : 2476 1189", texts(r0, R.id.textName, R.id.textTel, R.id.textFax));
    // The third branch has an empty fax, so its fax view is blank and texts leaves a trailing
    // space after the tel text.
    assertEquals("屯門分行 電話 : 2450 6677 ", texts(r2, R.id.textName, R.id.textTel, R.id.textFax));
    ImageView photo = r0.findViewById(R.id.imagePhoto);
    AsyncWait.waitUntil("the photo", () -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.placeholder);

    // Position and id 2 pick the third branch; every feed field must reach the extras as it is,
    // the empty fax and map included.
    list.performItemClick(null, 2, 2);
    Intent i = next(main, BranchDetail.class);
    String[] keys = {"name", "caddress", "eaddress", "tel", "fax", "email", "map", "latitude", "longitude", "photo"};
    String[] want = {"屯門分行", "新界屯門屯順街6號地下", "G/F, 6 Tuen Shun Street, Tuen Mun, N.T.", "2450 6677", "",
        "tuenmun@agency.example", "", "22.3918", "113.9771", "https://app.property.hk/img/b03.png"};
    for (int k = 0; k < keys.length; k++) assertEquals(keys[k], want[k], i.getStringExtra(keys[k]));
    list.performItemClick(null, 1, 1);
    i = next(main, BranchDetail.class);
    // The second branch is checked for the two fields that the third one lacks.
    assertEquals("2448 2234 https://app.property.hk/img/m02.png", i.getStringExtra("fax") + " " + i.getStringExtra("map"));
  }

  /** Failed feeds: each page shows the connection dialog, after a rotation on the new screen; the grids stay empty, the branches show no record. */
  @Test
  public void failedFeeds() {
    // Static flag on the stub; the finally block clears it so later tests get working feeds even
    // if an assertion fails.
    StubBackend.failing = true;
    try {
      ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
      // Two dialogs, one for each failing feed of the first instance; the recreated instance adds
      // two more, four in all.
      AsyncWait.waitUntil("both dialogs", () -> ShadowDialog.getShownDialogs().size() == 2);
      MainActivity main = c.recreate().get();
      AsyncWait.waitUntil("both dialogs again", () -> ShadowDialog.getShownDialogs().size() == 4);
      for (android.app.Dialog d : ShadowDialog.getShownDialogs()) assertEquals(FAILED, shadowOf((AlertDialog) d).getMessage());
      // Dialogs 2 and 3 belong to the recreated activity: their base context is the new
      // MainActivity.
      for (android.app.Dialog d : ShadowDialog.getShownDialogs().subList(2, 4)) assertSame(main, ((ContextWrapper) d.getContext()).getBaseContext());
      // A failed hot-list feed leaves the grid with no adapter.
      assertNull(((GridView) main.findViewById(R.id.hotListGridView)).getAdapter());
      main.findViewById(R.id.btnBranch).performClick();
      assertEquals(View.VISIBLE, main.findViewById(R.id.layoutNoRecord).getVisibility());
      assertEquals(View.GONE, main.findViewById(R.id.layoutLoading).getVisibility());
      assertEquals(View.GONE, main.findViewById(R.id.listView).getVisibility());
    } finally {
      StubBackend.failing = false;
    }
  }

  /** Starts MainActivity and waits for both of its feeds, so that none is left running into another test. */
  private static MainActivity start() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    GridView sale = main.findViewById(R.id.hotListGridView);
    // The grid adapter shows that the hot-list feed has arrived, and the hidden layoutLoading
    // shows that the other one has.
    AsyncWait.waitUntil("both feeds", () -> sale.getAdapter() != null && main.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
    return main;
  }

  private static Intent next(MainActivity main, Class<?> cls) {
    // Pops the next started intent and fails if it opens another class; each call uses up one
    // intent.
    Intent i = shadowOf(main).getNextStartedActivity();
    assertEquals(cls.getName(), i.getComponent().getClassName());
    return i;
  }

  private static void assertDetail(Intent i, String ref) {
    // The expected string ends in "|", so cestate must be an empty string: a missing extra would
    // print as "null".
    assertEquals(ref + "|", i.getStringExtra("ref") + "|" + i.getStringExtra("cestate"));
  }

  private static void assertRow(View row, String building, String size, String price) {
    assertEquals(building + " " + size + " " + price, texts(row, R.id.textBuilding, R.id.textArea, R.id.textPrice));
  }

  private static String texts(View row, int... ids) {
    StringBuilder sb = new StringBuilder();
    // Joins the texts with single spaces, and an empty view still adds its separator, which the
    // branch fax check relies on.
    for (int id : ids) sb.append(sb.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
    return sb.toString();
  }
}

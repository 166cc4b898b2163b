package hk.obvotix.yuenlong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;
import hk.obvotix.stub.StubBackend;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The map search against the stub backend. */
@RunWith(AppTestRunner.class)
public class MapSearchTest {
  /**
   * One marker per first-page result, in PropList's wording, at its position; after a rotation
   * one set again and no dialog; a tap opens that listing.
   */
  @Test
  public void markersOpenDetail() {
    ActivityController<MapSearchActivity> c = Robolectric.buildActivity(MapSearchActivity.class).setup();
    markers(c.get());
    // After a rotation the markers are built again once, not added to the old set, and no dialog
    // shows.
    MapSearchActivity a = c.recreate().get();
    ViewGroup labels = markers(a);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // Each label is the listing name, then the price line as PropList words it, then latitude and
    // longitude.
    assertEquals("天水圍嘉湖山莊麗湖居2座\n售價 : $398萬\n22.4562, 113.9985", label(labels, 1));
    assertEquals("天水圍嘉湖山莊景湖居1座\n租金 : $11,800\n22.4553, 114.0031", label(labels, 3));
    assertEquals("元朗采葉庭1座\n綠表 : $430萬\n22.4418, 114.0245", label(labels, 5));
    // The fifth marker is listing YL1005.
    labels.getChildAt(5).performClick();
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(PropDetail.class.getName() + " YL1005 采葉庭", i.getComponent().getClassName() + " "
        + i.getStringExtra("ref") + " " + i.getStringExtra("cestate"));
  }

  /** The map's labels, once its markers show: the camera's centre and 20 markers. */
  private static ViewGroup markers(MapSearchActivity a) {
    // The map view is the content frame's first child, and its labels are the map's first child.
    ViewGroup map = (ViewGroup) ((ViewGroup) a.findViewById(R.id.flContent)).getChildAt(0);
    ViewGroup labels = (ViewGroup) map.getChildAt(0);
    // Child 0 is the camera's centre, so a count above one means the markers arrived.
    AsyncWait.waitUntil("the markers", () -> labels.getChildCount() > 1);
    // One centre plus the twenty first-page results.
    assertEquals(21, labels.getChildCount());
    return labels;
  }

  private static String label(ViewGroup labels, int i) {
    return ((TextView) labels.getChildAt(i)).getText().toString();
  }

  /** A failed feed shows the connection-failed dialog. */
  @Test
  public void failedFeedShowsDialog() {
    // failing is static; it is reset in the finally for the tests after this one.
    StubBackend.failing = true;
    try {
      Robolectric.buildActivity(MapSearchActivity.class).setup().get();
      AsyncWait.waitUntil("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
      AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("未能連接伺服器，請檢查網絡連線後再試。", shadowOf(d).getMessage().toString());
    } finally {
      StubBackend.failing = false;
    }
  }
}

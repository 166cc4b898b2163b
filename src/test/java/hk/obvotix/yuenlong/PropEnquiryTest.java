/*
 * Exercises the buyer enquiry form against StubBackend. open() clears the recorded enquiries and
 * starts the form for one listing. fill() writes the four text fields through the activity's own
 * fields. sendFor() presses send and returns the message of the last dialog. The tests check the
 * fields of a full post, the order in which missing fields are asked for, and the error shown
 * while StubBackend.failing is set.
 */
package hk.obvotix.yuenlong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import hk.obvotix.stub.StubBackend;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The buyer enquiry form against the stub backend. */
@RunWith(AppTestRunner.class)
public class PropEnquiryTest {
  private PropEnquiry open() {
    StubBackend.enquiries.clear();
    Intent i = new Intent().putExtra("ref", "YL1001").putExtra("webser", "k3a");
    return Robolectric.buildActivity(PropEnquiry.class, i).setup().get();
  }

  private static void fill(PropEnquiry a, String name, String tel, String email, String msg) {
    a.editTextContactName.setText(name);
    a.editTextContactTel.setText(tel);
    a.editTextContactEmail.setText(email);
    a.editTextContactMsg.setText(msg);
  }

  /**
   * If the latest alert is a ProgressDialog, a post is in flight, and the method waits until
   * another alert replaces it. Otherwise it returns the message already shown, as happens for a
   * validation message.
   */
  private static String sendFor(PropEnquiry a) {
    a.sendOnClick(null);
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    if (d instanceof ProgressDialog) {
      AsyncWait.waitUntil("the answer", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    }
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  @Test
  public void fullFormIsSentAndCompletes() throws Exception {
    PropEnquiry a = open();
    // The Chinese name and the "&" in the message must come back unchanged from the stored map,
    // which holds each field URL-decoded by StubBackend.
    fill(a, "陳大文", "91234567", "tai@example.hk", "想睇樓 & 問價");
    // A checked view box is expected to arrive as contactview "1".
    a.checkBoxContactView.setChecked(true);
    a.sendOnClick(null);
    ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
    AsyncWait.progressToEnd(pd);
    assertEquals(1, StubBackend.enquiries.size());
    Map<String, String> e = StubBackend.enquiries.get(0);
    // The fields are joined with "|" so a single assertion shows every field when one differs.
    assertEquals("YL1001|k3a|陳大文|91234567|tai@example.hk|1|想睇樓 & 問價", String.join("|", e.get("ref"), e.get("webser"),
        e.get("contactname"), e.get("contacttel"), e.get("contactemail"), e.get("contactview"), e.get("contactmsg")));
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Your enquiry have been sent!", shadowOf(d).getMessage().toString());
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    assertTrue(a.isFinishing());
  }

  @Test
  public void missingFieldsAreAskedForInTurn() {
    PropEnquiry a = open();
    // An empty form asks for the name first, then for a phone or an email, then for the message.
    assertEquals("Please enter your name", sendFor(a));
    fill(a, "Tai", "", "", "");
    assertEquals("Please input phone or email", sendFor(a));
    fill(a, "Tai", "", "tai@example.hk", "");
    assertEquals("Please input message", sendFor(a));
    // No post has reached the backend while validation fails.
    assertTrue(StubBackend.enquiries.isEmpty());
    a.checkBoxContactView.setChecked(true);
    // With the view box checked, the empty message is accepted; the message is demanded only while
    // the box is unchecked.
    assertEquals("Your enquiry have been sent!", sendFor(a));
    fill(a, "Tai", "91234567", "", "hi");
    a.checkBoxContactView.setChecked(false);
    // A phone alone, with a message and the box unchecked, is enough to send.
    assertEquals("Your enquiry have been sent!", sendFor(a));
    // The first post recorded "1" and the second "0".
    assertEquals("1 0", StubBackend.enquiries.get(0).get("contactview") + " " + StubBackend.enquiries.get(1).get("contactview"));
  }

  @Test
  public void refusedPostShowsError() {
    PropEnquiry a = open();
    fill(a, "Tai", "91234567", "", "hi");
    // The flag is static and makes StubBackend answer every request with HTTP 500, so it is reset
    // in finally to keep it from leaking into other tests.
    StubBackend.failing = true;
    try {
      assertEquals("Upload error, Please try again later...", sendFor(a));
    } finally {
      StubBackend.failing = false;
    }
    // After the error the form stays open so the user can retry.
    assertFalse(a.isFinishing());
  }
}

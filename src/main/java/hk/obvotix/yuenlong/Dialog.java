package hk.obvotix.yuenlong;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Alerts shared by the screens.
 */
public class Dialog {

	/**
	 * Tells the user that the connection failed. It may be called from any thread; the alert is
	 * shown on the UI thread, and not at all once the activity is finishing.
	 */
	public static void connectionFailed(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The download may end after the user has left; adding a dialog window to a
				// finishing activity can fail.
				if (activity.isFinishing()) {
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("連線失敗");
				builder.setMessage("未能連接伺服器，請檢查網絡連線後再試。");
				builder.setPositiveButton("OK", null);
				builder.show();
			}
		});
	}
}

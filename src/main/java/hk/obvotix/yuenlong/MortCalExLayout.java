package hk.obvotix.yuenlong;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A small label shown in a popup under the amount field in focus, giving the amount in Chinese
 * units, e.g. 5,000,000 as "500萬" and 123,456,789 as "1億2345萬6789".
 */
public class MortCalExLayout extends LinearLayout {
	private final TextView textWordAmount;
	private final PopupWindow popupWindow;

	public MortCalExLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		textWordAmount = new TextView(context);
		textWordAmount.setTextColor(Color.BLACK);
		textWordAmount.setPadding(12, 6, 12, 6);
		addView(textWordAmount);
		setBackgroundColor(Color.rgb(0xff, 0xf3, 0xc4));
		// The popup's content is this layout itself, sized to fit the label.
		popupWindow = new PopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Shows the field's amount in words under it, or refreshes it; nothing shows for 0 or an empty
	 * field.
	 */
	public void showWordAmount(EditText editText) {
		long amount = 0;
		try {
			// Commas from NumberTextWatcher are stripped; text that is not a whole number, or
			// overflows a long, reads as 0 and hides the popup.
			amount = Long.parseLong(editText.getText().toString().replaceAll(",", ""));
		} catch (NumberFormatException e) {
		}
		// A field without a window token is not attached to a window, and a popup anchored to it
		// would fail.
		if (amount <= 0 || editText.getWindowToken() == null) {
			hideWordAmount();
			return;
		}
		textWordAmount.setText(toWords(amount));
		if (popupWindow.isShowing()) {
			popupWindow.update(editText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		} else {
			popupWindow.showAsDropDown(editText);
		}
	}

	public void hideWordAmount() {
		popupWindow.dismiss();
	}

	/**
	 * Called when a field without an amount (loan %, years, rate) takes focus.
	 */
	public void disableWordAmount() {
		hideWordAmount();
	}

	private String toWords(long amount) {
		// e.g. 123,456,789 splits into yi 1, wan 2345, rest 6789; zero parts are left out, so
		// 100,000,007 reads "1億7".
		long yi = amount / 100000000;
		long wan = amount / 10000 % 10000;
		long rest = amount % 10000;
		return (yi > 0 ? yi + "億" : "") + (wan > 0 ? wan + "萬" : "") + (rest > 0 ? "" + rest : "");
	}
}

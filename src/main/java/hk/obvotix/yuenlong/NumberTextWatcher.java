package hk.obvotix.yuenlong;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;

/**
 * Shows an amount field's number with grouping commas as the user types, e.g. 5000000 as
 * 5,000,000. Watchers added after it see the text with commas.
 */
public class NumberTextWatcher implements TextWatcher {
	private final DecimalFormat format = new DecimalFormat("#,##0");
	private final EditText editText;
	private boolean formatting = false;

	public NumberTextWatcher(EditText editText) {
		this.editText = editText;
	}

	public void afterTextChanged(Editable s) {
		// The field's own setText below comes back here; it is let through unchanged.
		if (formatting) {
			return;
		}
		String text = s.toString();
		String digits = text.replaceAll(",", "");
		// An empty field, or one with commas only, is left alone.
		if (digits.length() == 0) {
			return;
		}
		String formatted;
		try {
			// Text with other non-digit characters, or past the long range, stays as typed.
			formatted = format.format(Long.parseLong(digits));
		} catch (NumberFormatException e) {
			return;
		}
		if (!formatted.equals(text)) {
			// The cursor keeps its distance from the end, so it stays after what was typed.
			int cursor = editText.getSelectionEnd();
			// e.g. "1234" with the cursor after the 2: fromEnd is 2, so in "1,234" the cursor
			// lands at 3, again after the 2.
			int fromEnd = cursor < 0 ? 0 : text.length() - cursor;
			formatting = true;
			editText.setText(formatted);
			editText.setSelection(Math.max(0, formatted.length() - fromEnd));
			formatting = false;
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	public void onTextChanged(CharSequence s, int start, int before, int count) {}
}

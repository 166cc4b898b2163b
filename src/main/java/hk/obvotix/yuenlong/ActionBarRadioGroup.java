package hk.obvotix.yuenlong;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * The row of mode buttons at the top of the mortgage calculator.
 */
public class ActionBarRadioGroup extends RadioGroup {

	public ActionBarRadioGroup(Context context) {
		super(context);
	}

	/**
	 * Layout inflation calls this two-argument constructor; without it the group cannot be
	 * inflated from XML.
	 */
	public ActionBarRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

// Stand-in for the segmented RadioGroup widget, written from its callers here (PropList's
// all/sale/lease switch, MortCalExDetail's summary/detail switch).
package hk.obvotix.yuenlong;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * Unlike the real widget, it restyles no buttons as segments.
 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

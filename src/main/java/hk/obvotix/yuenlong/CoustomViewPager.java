/*
 * A ViewPager whose swiping can be switched off and whose page changes always jump without
 * animation. When disable is true, both touch methods return false, so the pager neither
 * intercepts touches nor handles them.
 */
package hk.obvotix.yuenlong;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CoustomViewPager extends ViewPager {
    private Boolean disable = false;

    public CoustomViewPager(Context context) {
        super(context);
    }

    public CoustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return (disable) ? false : super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return (disable) ? false : super.onTouchEvent(event);
    }

    public void disableScroll(Boolean disable){
        this.disable = disable;
    }

    /**
     * Both overloads pass false for smoothScroll, whatever the caller asked for.
     */
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item, false);
    }
}

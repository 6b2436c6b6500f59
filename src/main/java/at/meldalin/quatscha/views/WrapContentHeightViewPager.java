/*
 * A view pager whose height wraps its tallest child instead of filling the available height, while
 * keeping the width the parent class measured. With no children, the parent's measurement stands.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class WrapContentHeightViewPager extends TouchViewPager {

    public WrapContentHeightViewPager(Context context) {
        super(context);
    }

    public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(getChildCount() == 0) {
            return;
        }

        int height = 0;
        for(int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != null) {
                // Each child is measured with the pager's own specs, so its measured height is
                // current before the maximum is taken.
                child.measure(widthMeasureSpec, heightMeasureSpec);
            }

            int h = getHeightForSpec(heightMeasureSpec, child);
            height = Math.max(h, height);
        }

        setMeasuredDimension(getMeasuredWidth(), height);
    }

    /**
     * EXACTLY returns the given size, AT_MOST caps the child height at it, and UNSPECIFIED uses
     * the child height. Example: AT_MOST 500 with children of 300 and 620 gives 300 and 500, so
     * the pager is 500 high.
     */
    private int getHeightForSpec(int measureSpec, View child) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        int height = View.MeasureSpec.getSize(measureSpec);

        if (mode == View.MeasureSpec.EXACTLY) {
            return height;
        }

        int h = child != null ? child.getMeasuredHeight() : 0;

        if (mode == View.MeasureSpec.AT_MOST) {
            return Math.min(h, height);
        } else {
            return h;
        }
    }
}

package at.meldalin.quatscha.views;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A pager that reports a horizontal drag past its first or last page to a SwipeListener, and that
 * passes a tap on to its OnClickListener.
 */
public class TouchViewPager extends ViewPager {

    public interface SwipeListener {
        /**
         * The user dragged leftwards on the last page.
         */
        void onScrollToRight();

        /**
         * The user dragged rightwards on the first page.
         */
        void onScrollToLeft();
    }

    private SwipeListener swipeListener;
    private int swipeThreshold;
    private int touchSlop;
    private float downX;
    private float downY;
    private boolean swipeReported;
    private boolean moved;

    public TouchViewPager(Context context) {
        super(context);
        init(context);
    }

    public TouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        swipeThreshold = touchSlop * 4;
    }

    /**
     * @param listener receives the overscroll past the first or last page; null disables it
     * @param activity its screen width sets the drag distance: a quarter of the width
     */
    public void setSwipeListener(SwipeListener listener, Activity activity) {
        this.swipeListener = listener;
        if (activity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if (metrics.widthPixels > 0) {
                swipeThreshold = metrics.widthPixels / 4;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swipeReported = false;
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    moved = true;
                }
                checkSwipe(dx);
                break;
            case MotionEvent.ACTION_UP:
                checkSwipe(ev.getX() - downX);
                if (!moved && hasOnClickListeners()) {
                    performClick();
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void checkSwipe(float dx) {
        if (swipeListener == null || swipeReported || Math.abs(dx) < swipeThreshold) {
            return;
        }
        int count = getAdapter() != null ? getAdapter().getCount() : 0;
        int current = getCurrentItem();
        if (dx < 0 && current >= count - 1) {
            swipeReported = true;
            swipeListener.onScrollToRight();
        } else if (dx > 0 && current <= 0) {
            swipeReported = true;
            swipeListener.onScrollToLeft();
        }
    }
}

package at.meldalin.quatscha.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.User;

/**
 * Base of the user-mode switches. Touches go through a GestureDetector: a fling goes to
 * handleFling, a drag to handleScroll and the final ACTION_UP (when no fling ended the gesture) to
 * handleRelease. The constructors do not call init; subclasses call it themselves.
 */
public abstract class SwitchView extends View {

    public enum Status {
        LEFT, MIDDLE, RIGHT, NOSTATUS
    }

    protected Status currentStatus = Status.NOSTATUS;
    protected int thumbPosition;
    protected Paint paint;
    protected int leftOffset;
    protected int topOffset;
    protected int contentWidth;
    protected int contentHeight;

    private GestureDetector gestureDetector;
    private boolean flung;

    public SwitchView(Context context) {
        super(context);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                flung = true;
                return handleFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return handleScroll(distanceX);
            }
        });
        setClickable(true);
    }

    /**
     * @return the string resource describing the current status
     */
    public abstract int getStatusText();

    /**
     * @return the color resource id (not a color) of the current status
     */
    public abstract int getStatusColor();

    public Status getStatus() {
        return currentStatus;
    }

    public void setStatus(Status status) {
        currentStatus = status;
        invalidate();
    }

    public abstract void dragBy(int offset);

    /**
     * @return the profile mode bits of the current status (131072, 262144 or 393216)
     */
    public abstract int getUserMode();

    protected abstract boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    protected abstract boolean handleScroll(float distanceX);

    protected abstract boolean handleRelease(MotionEvent e);

    /**
     * Sets the status that matches the session user's profile mode. Without a user the status is
     * left as it is.
     */
    public void refreshStatus() {
        User user = SessionManager.getInstance().getUser();
        if (user != null) {
            setStatus(statusForMode(user.getProfileTypeBits()));
        }
    }

    public void refresh() {
        refreshStatus();
    }

    /**
     * Maps profile mode bits to a stop: 393216 is RIGHT, 262144 MIDDLE, anything else LEFT.
     */
    protected Status statusForMode(int mode) {
        return (mode == 393216) ? Status.RIGHT : (mode == 262144) ? Status.MIDDLE : Status.LEFT;
    }

    /**
     * Without an exact height (wrap_content) the switch is 48dp high plus padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultHeight = (int) (48 * getResources().getDisplayMetrics().density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector == null || !isEnabled()) {
            return super.onTouchEvent(event);
        }

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            flung = false;
            // keep the parent (scroll view, pager) from taking over a horizontal drag
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        gestureDetector.onTouchEvent(event);

        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (!flung) {
                handleRelease(event);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // snap the thumb back to the current stop
            setStatus(currentStatus);
        }
        return true;
    }
}

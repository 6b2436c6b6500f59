/*
 * Draws and drives a two-state toggle on top of SwitchView, mapping LEFT and RIGHT to user modes
 * 131072 and 262144. Sizes and stops come from computeLayout, run at each draw until contentWidth
 * is nonzero, because the view has no size during construction. The handle* overrides move
 * thumbPosition between leftStop and rightStop, and a release or fling settles it through
 * setStatus, which snaps the thumb to a stop and clears dragOffset. getStatus reads the side from
 * the thumb position, so colors and icon switch as a dragged thumb crosses the middle.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

import at.meldalin.flirtchat.tr.R;

/**
 * Two-position switch. LEFT stands for mode 131072 (dnd), RIGHT for 262144 (public). The track
 * takes the color of the current side, the thumb its own color with the side's icon on it.
 */
public class SwitchNDView extends SwitchView {

    /**
     * Radius of the colored circle: half the content height.
     */
    float endCircleRadius;
    float activeCircleRadius;
    /**
     * Range of the thumb centre in content coordinates, inset by the end radius so the circle
     * stays inside.
     */
    int leftStop;
    int rightStop;
    /**
     * Last nonzero drag step since the last setStatus; zero at release means the gesture was a
     * tap.
     */
    int dragOffset;

    private int leftColorRes;
    private int rightColorRes;
    private int thumbColorRes;
    private int greyTransparentColorRes;

    /**
     * Built on the first draw after computeLayout and then kept.
     */
    RectF trackRect = null;
    private Bitmap leftBitmap = null;
    private Bitmap rightBitmap = null;

    public SwitchNDView(Context context) {
        super(context);
        init(context);
    }

    public SwitchNDView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    public void init(Context context) {
        super.init(context);

        leftColorRes = R.color.yellow;
        rightColorRes = R.color.green;
        thumbColorRes = R.color.white;
        greyTransparentColorRes = R.color.grey_transparent;

        leftBitmap = scaledIcon(R.drawable.nd_social_status_dnd);
        rightBitmap = scaledIcon(R.drawable.nd_social_status_public);

        setBackgroundColor(ContextCompat.getColor(context, R.color.new_transparent));

        // Padding sets the offsets, so all drawing happens in the content area.
        leftOffset = getPaddingLeft();
        topOffset = getPaddingTop();

        // The stops are known only after layout; computeLayout re-applies the status then.
        setStatus(Status.NOSTATUS);
    }

    /**
     * Colors are resource ids: the track color for LEFT and RIGHT and the thumb color.
     */
    public void setColors(int leftColorRes, int rightColorRes, int thumbColorRes) {
        this.leftColorRes = leftColorRes;
        this.rightColorRes = rightColorRes;
        this.thumbColorRes = thumbColorRes;
        invalidate();
    }

    /**
     * Icons drawn on the thumb for LEFT and RIGHT; null draws no icon.
     */
    public void setIcons(Bitmap left, Bitmap right) {
        this.leftBitmap = left;
        this.rightBitmap = right;
        invalidate();
    }

    @Override
    public int getStatusText() {
        return (currentStatus == Status.RIGHT) ? R.string.user_mode_public : R.string.user_mode_dnd;
    }

    @Override
    public int getStatusColor() {
        // a color resource id
        return (currentStatus == Status.RIGHT) ? rightColorRes : leftColorRes;
    }

    @Override
    public Status getStatus() {
        // With stops 30 and 170 the midpoint is 100: a thumb at 101 is RIGHT, one at 100 is still
        // LEFT.
        if (currentStatus == null || currentStatus == Status.NOSTATUS) {
            return Status.NOSTATUS;
        }
        // split at the midpoint between the two stops
        return (thumbPosition > (leftStop + rightStop) / 2) ? Status.RIGHT : Status.LEFT;
    }

    @Override
    public void setStatus(Status status) {
        // there is no middle stop; MIDDLE counts as LEFT
        currentStatus = (status == Status.MIDDLE) ? Status.LEFT : status;
        // Snaps the thumb to the stop of the new status; NOSTATUS and LEFT both go to leftStop.
        thumbPosition = (currentStatus == Status.RIGHT) ? rightStop : leftStop;

        dragOffset = 0;
        invalidate();
    }

    @Override
    public void dragBy(int offset) {
        if (offset != 0) {
            // Zero steps are not recorded, so a drag that returns to its start still counts as a
            // drag.
            dragOffset = offset;
        }
        thumbPosition = thumbPosition + offset;

        // Clamped to the track: with stops 30 and 170, a thumb at 160 moved by 25 stops at 170.
        if (thumbPosition < leftStop) {
            thumbPosition = leftStop;
        }
        if (thumbPosition > rightStop) {
            thumbPosition = rightStop;
        }
    }

    @Override
    public int getUserMode() {
        // Any status but RIGHT, including NOSTATUS, reports 131072.
        return (currentStatus == Status.RIGHT) ? 262144 : 131072;
    }

    @Override
    protected Status statusForMode(int mode) {
        // Every mode other than 131072 maps to RIGHT.
        return (mode == 131072) ? Status.LEFT : Status.RIGHT;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layout runs here because width and height are known only once the view is laid out.
        computeLayout();

        // The track runs between the two end-circle centres and covers the middle 30 % of the
        // height: with content height 60 it spans 21 to 39 below topOffset.
        if (trackRect == null)
            trackRect = new RectF(leftOffset + endCircleRadius, (float) (topOffset + contentHeight * 0.35), leftOffset + contentWidth - endCircleRadius, (float) (topOffset + contentHeight - contentHeight * 0.35));

        // Without a status only the background is drawn.
        if (currentStatus == Status.NOSTATUS)
            return;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(getContext(), greyTransparentColorRes));
        canvas.drawRoundRect(trackRect, 20, 20, paint);

        // Outer circle in the side's color, then the inner circle in the thumb color, both centred
        // at endCircleRadius below the top.
        paint.setColor(ContextCompat.getColor(getContext(), getStatus() == Status.RIGHT ? rightColorRes : leftColorRes));
        canvas.drawCircle(leftOffset + thumbPosition, topOffset + endCircleRadius, endCircleRadius, paint);

        paint.setColor(ContextCompat.getColor(getContext(), thumbColorRes));
        canvas.drawCircle(leftOffset + thumbPosition, topOffset + endCircleRadius, activeCircleRadius, paint);

        Bitmap bitmap = (getStatus() == Status.RIGHT) ? rightBitmap : leftBitmap;
        if (bitmap != null) {
            // The icon is centred on the thumb horizontally and within the content height
            // vertically.
            canvas.drawBitmap(bitmap, leftOffset + thumbPosition - bitmap.getWidth() / 2, topOffset + ((contentHeight - bitmap.getHeight()) / 2), paint);
        }
    }

    @Override
    protected boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Zero or leftward movement selects LEFT; performClick then notifies click listeners of
        // the new status.
        setStatus((e2.getX() - e1.getX()) > 0 ? Status.RIGHT : Status.LEFT);
        performClick();
        return true;
    }

    @Override
    protected boolean handleScroll(float distanceX) {
        // distanceX is previous minus current, so negating makes rightward positive
        dragBy((int) -distanceX);
        invalidate();
        return true;
    }

    @Override
    protected boolean handleRelease(MotionEvent e) {
        if (dragOffset == 0) {
            // a tap toggles
            setStatus(getStatus() == Status.RIGHT ? Status.LEFT : Status.RIGHT);
        } else {
            // after a drag the thumb snaps to the nearer stop
            setStatus(getStatus());
        }
        performClick();
        return true;
    }

    private void computeLayout() {
        // Runs until the view has a content width; while it is 0 each draw retries.
        if (contentWidth == 0) {
            contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();

            // E.g. content 200 by 60: end radius 30, inner radius 30 / 1.4 ≈ 21.4, stops at 30 and
            // 170.
            endCircleRadius = contentHeight / 2;
            activeCircleRadius = (float) ((contentHeight / 2) / 1.4);

            leftStop = (int) endCircleRadius;
            rightStop = (int) (contentWidth - endCircleRadius);
            setStatus(currentStatus);
        }
    }

    private Bitmap scaledIcon(int res) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), res);
        // A resource that cannot be decoded gives no icon; a 64x64 icon becomes 48x48.
        if (bitmap == null) {
            return null;
        }
        // scaled to 75 %, as in Switch3SView
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.75), (int) (bitmap.getHeight() * 0.75), true);
    }
}

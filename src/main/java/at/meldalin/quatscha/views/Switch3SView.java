/*
 * A three-position slider built on SwitchView with LEFT, MIDDLE and RIGHT stops plus NOSTATUS, in
 * which nothing is drawn past layout. The thumb's pixel position carries the state: scrolls move
 * it, release or fling snap it to a stop through setStatus, and getStatus derives the status from
 * which stop it is nearest. Between stops the thumb and halo colors are blended linearly from
 * precomputed channel deltas, yellow to green on the left half and green to red on the right.
 * Stops, radii and spans are computed in computeLayout, which only runs while contentWidth is
 * still zero.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.User;

public class Switch3SView extends SwitchView {

    private int yellowBlue;
    private int yellowTransparentRed;
    private int yellowTransparentGreen;
    private int yellowTransparentBlue;
    private int greenRed;
    private int greenGreen;
    private int greenBlue;
    private int greenTransparentRed;
    private int greenTransparentGreen;
    private int greenTransparentBlue;
    private int deltaYellowGreenRed;
    private int deltaYellowGreenGreen;
    private int deltaYellowGreenBlue;
    private int deltaYellowTransRed;
    private int deltaYellowTransGreen;
    private int deltaYellowTransBlue;
    /**
     * Pixel distance from leftStop to middleStop, the divisor when blending on the left half.
     */
    private float leftToMiddleSpan;
    private int deltaGreenRed;
    private int deltaGreenGreen;
    private int deltaGreenBlue;
    private int deltaGreenTransRed;
    private int deltaGreenTransGreen;
    private int deltaGreenTransBlue;
    /**
     * Pixel distance from middleStop to rightStop, the divisor on the right half.
     */
    private float middleToRightSpan;
    private int yellowColor;
    private int greenColor;
    private int redColor;
    private int yellowTransparentColor;
    private int greenTransparentColor;
    private int redTransparentColor;
    /**
     * Inner thumb radius, half the content height divided by 1.4.
     */
    float activeCircleRadius;
    /**
     * Outer halo radius, half the content height; it also gives the vertical center of the thumb.
     */
    float endCircleRadius;
    int leftStop;
    int middleStop;
    int rightStop;
    /**
     * Last offset given to dragBy, not a running total; setStatus resets it to 0, which
     * handleRelease reads as a tap.
     */
    int dragOffset;

    /**
     * Resource ids kept for getStatusColor and onDraw, beside the resolved colors above.
     */
    private int yellowColorRes;
    private int greenColorRes;
    private int redColorRes;
    private int greyColorRes;
    private int greyTransparentColorRes;

    /**
     * Built once on the first draw from the layout at that time.
     */
    RectF trackRect = null;
    private Bitmap dndBitmap = null;
    private Bitmap publicBitmap = null;
    private Bitmap flirtBitmap = null;
    private int redTransparentAlpha;
    private int yellowRed;
    private int yellowGreen;

    public Switch3SView(Context context) {
        super(context);
        init(context);
    }

    public Switch3SView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    public void init(Context context) {
        super.init(context);

        yellowColorRes = R.color.yellow;
        greenColorRes = R.color.green;
        redColorRes = R.color.red;
        greyTransparentColorRes = R.color.grey_transparent;
        greyColorRes = R.color.grey;

        // Each color is split into channels so in-between shades can be computed.
        yellowColor = ContextCompat.getColor(context, yellowColorRes);
        yellowRed = Color.red(yellowColor);
        yellowGreen = Color.green(yellowColor);
        yellowBlue = Color.blue(yellowColor);

        greenColor = ContextCompat.getColor(context, greenColorRes);
        greenRed = Color.red(greenColor);
        greenGreen = Color.green(greenColor);
        greenBlue = Color.blue(greenColor);

        redColor = ContextCompat.getColor(context, redColorRes);
        int redRed = Color.red(redColor);
        int redGreen = Color.green(redColor);
        int redBlue = Color.blue(redColor);

        // Yellow minus green per channel, so yellow - delta * p runs from yellow at p = 0 to green
        // at p = 1.
        deltaYellowGreenRed = yellowRed - greenRed;
        deltaYellowGreenGreen = yellowGreen - greenGreen;
        deltaYellowGreenBlue = yellowBlue - greenBlue;
        // Green minus red, for blending from green toward red on the right half.
        deltaGreenRed = greenRed - redRed;
        deltaGreenGreen = greenGreen - redGreen;
        deltaGreenBlue = greenBlue - redBlue;

        yellowTransparentColor = ContextCompat.getColor(context, R.color.yellow_transparent);
        yellowTransparentRed = Color.red(yellowTransparentColor);
        yellowTransparentGreen = Color.green(yellowTransparentColor);
        yellowTransparentBlue = Color.blue(yellowTransparentColor);

        greenTransparentColor = ContextCompat.getColor(context, R.color.green_transparent);
        greenTransparentRed = Color.red(greenTransparentColor);
        greenTransparentGreen = Color.green(greenTransparentColor);
        greenTransparentBlue = Color.blue(greenTransparentColor);

        redTransparentColor = ContextCompat.getColor(context, R.color.red_transparent);
        int redTransparentRed = Color.red(redTransparentColor);
        int redTransparentGreen = Color.green(redTransparentColor);
        int redTransparentBlue = Color.blue(redTransparentColor);

        deltaYellowTransRed = yellowTransparentRed - greenTransparentRed;
        deltaYellowTransGreen = yellowTransparentGreen - greenTransparentGreen;
        deltaYellowTransBlue = yellowTransparentBlue - greenTransparentBlue;
        deltaGreenTransRed = greenTransparentRed - redTransparentRed;
        deltaGreenTransGreen = greenTransparentGreen - redTransparentGreen;
        deltaGreenTransBlue = greenTransparentBlue - redTransparentBlue;

        // Every blended halo color uses this alpha.
        redTransparentAlpha = Color.alpha(redTransparentColor);

        // Each icon is decoded and scaled to 75 percent, for example 48x48 to 36x36.
        flirtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nd_social_status_flirt);
        flirtBitmap = Bitmap.createScaledBitmap(flirtBitmap, (int) (flirtBitmap.getWidth() * 0.75), (int) (flirtBitmap.getHeight() * 0.75), true);

        publicBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nd_social_status_public);
        publicBitmap = Bitmap.createScaledBitmap(publicBitmap, (int) (publicBitmap.getWidth() * 0.75), (int) (publicBitmap.getHeight() * 0.75), true);

        dndBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nd_social_status_dnd);
        dndBitmap = Bitmap.createScaledBitmap(dndBitmap, (int) (dndBitmap.getWidth() * 0.75), (int) (dndBitmap.getHeight() * 0.75), true);

        setBackgroundColor(ContextCompat.getColor(context, R.color.new_transparent));

        // Padding is read once here and used as the drawing origin.
        leftOffset = getPaddingLeft();
        topOffset = getPaddingTop();

        // Starts in NOSTATUS, so only layout happens until a real status is set.
        setStatus(Status.NOSTATUS);

        // Defers computeLayout to a later turn of the UI message queue instead of running it while
        // the view has no size yet; any exception is swallowed.
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    computeLayout();
                } catch (Exception e){}
            }
        });
    }

    @Override
    public int getStatusText() {
        // LEFT and NOSTATUS both give the dnd text.
        return (currentStatus == Status.RIGHT) ? R.string.user_mode_flirt : (currentStatus == Status.MIDDLE) ? R.string.user_mode_public : R.string.user_mode_dnd;
    }

    /**
     * Blends by thumb position; with leftStop 40 and middleStop 140 the span is 100, and thumb 90
     * gives 0.5, each channel halfway from yellow to green. At a stop or beyond, the solid color
     * of getStatus is returned.
     */
    public int getMorphStatusColor() {
        int color;
        if (thumbPosition > leftStop && thumbPosition < middleStop) {
            float percentage = (100.0f / leftToMiddleSpan) * (thumbPosition - leftStop) / 100.0f;
            int morphRed = yellowRed - (int)(deltaYellowGreenRed * percentage);
            int morphGreen = yellowGreen - (int)(deltaYellowGreenGreen * percentage);
            int morphBlue = yellowBlue - (int)(deltaYellowGreenBlue * percentage);
            color = Color.rgb(morphRed, morphGreen, morphBlue);
        } else if (thumbPosition > middleStop && thumbPosition < rightStop) {
            float percentage = (100.0f / middleToRightSpan) * (thumbPosition - middleStop) / 100.0f;
            int morphRed = greenRed - (int)(deltaGreenRed * percentage);
            int morphGreen = greenGreen - (int)(deltaGreenGreen * percentage);
            int morphBlue = greenBlue - (int)(deltaGreenBlue * percentage);
            color = Color.rgb(morphRed, morphGreen, morphBlue);
        } else {
            color = greenColor;
            if (getStatus() == Status.RIGHT) {
                color = redColor;
            } else if (getStatus() == Status.LEFT) {
                color = yellowColor;
            }
        }
        return color;
    }

    @Override
    public int getStatusColor() {
        // Returns a resource id chosen from currentStatus, not from the thumb position.
        int color = greenColorRes;
        if(currentStatus == Status.RIGHT) {
            color = redColorRes;
        }
        else if(currentStatus == Status.LEFT) {
            color = yellowColorRes;
        }

        return color;
    }

    /**
     * Turns a horizontal movement into a target status: from MIDDLE any move goes one stop that
     * way; from an end stop a move inward goes to MIDDLE unless the thumb already lies past the
     * far midpoint, then to the far end. Zero keeps currentStatus.
     */
    public Status statusFromOffset(int offset) {
        if (offset != 0) {
            if (currentStatus == Status.LEFT) {
                return (offset > 0) ? ((getStatus() == Status.RIGHT) ? Status.RIGHT : Status.MIDDLE) : Status.LEFT;
            } else if (currentStatus == Status.MIDDLE) {
                return (offset > 0) ? Status.RIGHT : Status.LEFT;
            } else if (currentStatus == Status.RIGHT) {
                return (offset > 0) ? Status.RIGHT : ((getStatus() == Status.LEFT) ? Status.LEFT : Status.MIDDLE);
            }

        }

        return currentStatus;
    }

    @Override
    public SwitchView.Status getStatus() {
        // NOSTATUS and null are reported before any position check.
        if (currentStatus == null || currentStatus == Status.NOSTATUS) {
            return Status.NOSTATUS;
        }

        // Uses the midpoints between stops as thresholds: with stops 40, 140 and 240, a thumb
        // above 190 is RIGHT, below 90 is LEFT, otherwise MIDDLE.
        return (thumbPosition > (rightStop + middleStop) / 2) ? Status.RIGHT : (thumbPosition < (middleStop + leftStop) / 2) ? Status
                .LEFT : Status.MIDDLE;
    }

    @Override
    public void setStatus(SwitchView.Status status) {
        // Places the thumb exactly on the stop; null and NOSTATUS use middleStop. Only RIGHT
        // touches the session user, marking it as a flirter; other statuses leave that flag as it
        // is.
        currentStatus = status;
        if (currentStatus == Status.RIGHT) {
            thumbPosition = rightStop;
            User user = SessionManager.getInstance().getUser();
            if (user != null) {
                user.setFlirter(true);
            }
        } else if (currentStatus == Status.LEFT) {
            thumbPosition = leftStop;
        } else {
            thumbPosition = middleStop;
        }

        // Reset so that a release with no scroll after this is treated as a tap.
        dragOffset = 0;
        invalidate();
    }

    @Override
    public void dragBy(int offset) {
        // Moves the thumb and clamps it to the range from leftStop to rightStop.
        dragOffset = offset;
        thumbPosition = thumbPosition + offset;

        if (thumbPosition < leftStop) {
            thumbPosition = leftStop;
        }
        if (thumbPosition > rightStop) {
            thumbPosition = rightStop;
        }
    }

    @Override
    public int getUserMode() {
        // RIGHT, MIDDLE and everything else map to three fixed constants.
        return (currentStatus == Status.RIGHT) ? 393216 : (currentStatus == Status.MIDDLE) ? 262144 : 131072;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Does nothing after the first successful layout.
        computeLayout();

        if (trackRect == null)
            trackRect = new RectF(leftOffset + endCircleRadius, (float) (topOffset + contentHeight * 0.35), leftOffset + contentWidth - endCircleRadius, (float) (topOffset + contentHeight - contentHeight * 0.35));

        // The track rectangle is still built, but nothing is drawn for NOSTATUS.
        if (currentStatus == Status.NOSTATUS)
            return;

        paint.setColor(ContextCompat.getColor(getContext(), greyTransparentColorRes));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(trackRect, 20, 20, paint);

        paint.setColor(ContextCompat.getColor(getContext(), greyColorRes));
        // Three small dots of radius 8 mark the stops on the thumb's center line.
        canvas.drawCircle(leftOffset + leftStop, topOffset + endCircleRadius, 8, paint);
        canvas.drawCircle(leftOffset + middleStop, topOffset + endCircleRadius, 8, paint);
        canvas.drawCircle(leftOffset + rightStop, topOffset + endCircleRadius, 8, paint);

        // Halo first, then the inner circle, then the icon on top, all sharing one Paint.
        paint.setColor(getStatusColorTransparent());
        canvas.drawCircle(leftOffset + thumbPosition, topOffset + endCircleRadius, endCircleRadius, paint);

        paint.setColor(getMorphStatusColor());
        canvas.drawCircle(leftOffset + thumbPosition, topOffset + endCircleRadius, activeCircleRadius, paint);

        Bitmap bitmap;
        if (getStatus() == Status.RIGHT) {
            bitmap = flirtBitmap;
        } else if (getStatus() == Status.LEFT) {
            bitmap = dndBitmap;
        } else {
            bitmap = publicBitmap;
        }
        // The icon is centered horizontally on the thumb and vertically in the content area.
        canvas.drawBitmap(bitmap, leftOffset + thumbPosition - bitmap.getWidth() / 2, topOffset + ((contentHeight - bitmap.getHeight()) / 2), paint);
    }

    @Override
    protected boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The offset is the total x distance between the two events, so +120 from MIDDLE gives
        // RIGHT.
        setStatus(statusFromOffset((int) (e2.getX() - e1.getX())));
        invalidate();
        performClick();
        return true;
    }

    @Override
    protected boolean handleScroll(float distanceX) {
        // distanceX is negated to form the thumb offset, and dragOffset becomes this single step.
        dragBy((int) -distanceX);
        invalidate();
        return true;
    }

    @Override
    protected boolean handleRelease(MotionEvent e) {
        // without a drag, jump to the touched position
        if (dragOffset == 0) {
            // A tap puts the thumb at the touch x within the content, and getStatus then snaps it
            // to the nearest stop.
            thumbPosition = (int) (e.getX() - leftOffset);
            // With stops 40, 140 and 240, a tap at content x 200 gives RIGHT and the thumb moves
            // to 240.
            setStatus(getStatus());
        } else {
            // After a drag, the sign of the last scroll step picks the direction.
            setStatus(statusFromOffset(dragOffset));
        }
        invalidate();
        performClick();
        return true;
    }

    /**
     * With width 300 and height 56, endCircleRadius is 28, activeCircleRadius 20, stops 48, 150
     * and 252, and both spans 102.
     */
    private void computeLayout() {
        if (contentWidth == 0) {
            contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();

            endCircleRadius = contentHeight / 2;
            activeCircleRadius = (float) ((contentHeight / 2) / 1.4);

            leftStop = (int) (contentHeight / 2 + 0 + activeCircleRadius);
            middleStop = contentWidth / 2;
            rightStop = (int) (contentWidth - contentHeight / 2 - activeCircleRadius);
            middleToRightSpan = rightStop - middleStop;
            leftToMiddleSpan = middleStop - leftStop;
            // Repositions the thumb now that the stops are known; before this they were all 0.
            setStatus(currentStatus);
        }
    }

    /**
     * Same blending as getMorphStatusColor but on the transparent colors, with the alpha fixed to
     * that of the transparent red; at a stop the exact resource color is returned.
     */
    private int getStatusColorTransparent() {
        if (thumbPosition > leftStop && thumbPosition < middleStop) {
            float percentage = (100.0f / leftToMiddleSpan) * (thumbPosition - leftStop) / 100.0f;
            int morphRed = yellowTransparentRed - (int)(deltaYellowTransRed * percentage);
            int morphGreen = yellowTransparentGreen - (int)(deltaYellowTransGreen * percentage);
            int morphBlue = yellowTransparentBlue - (int)(deltaYellowTransBlue * percentage);
            return Color.argb(redTransparentAlpha, morphRed, morphGreen, morphBlue);
        } else if (thumbPosition > middleStop && thumbPosition < rightStop) {
            float percentage = (100.0f / middleToRightSpan) * (thumbPosition - middleStop) / 100.0f;
            int morphRed = greenTransparentRed - (int)(deltaGreenTransRed * percentage);
            int morphGreen = greenTransparentGreen - (int)(deltaGreenTransGreen * percentage);
            int morphBlue = greenTransparentBlue - (int)(deltaGreenTransBlue * percentage);
            return Color.argb(redTransparentAlpha, morphRed, morphGreen, morphBlue);
        } else {
            return getStatus() == Status.RIGHT ? this.redTransparentColor : getStatus() == Status.LEFT ? yellowTransparentColor : greenTransparentColor;
        }
    }
}

/*
 * Draws a TextView on a filled rounded rectangle with a triangular arrow on one side, like a
 * speech bubble. The constructor reads colour, corner radius and direction from styled attributes.
 * setDirection then sets padding to make room for the arrow and clears the cached shapes. onDraw
 * lazily builds the arrow path and the body rectangle from the current size, paints both with one
 * shared Paint, then lets TextView draw the text on top. invalidate clears the caches so they are
 * rebuilt on the next draw.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;

public class BulbView extends TextView {

    /**
     * Corner radius in pixels; the constructor replaces this value with the attribute or 10dp.
     */
    int cornerRadius = 10;

    int arrowSize;

    /**
     * Holds a Direction ordinal and is compared against ordinals rather than storing the enum.
     */
    int direction = 0;

    int color;

    Paint paint;

    /**
     * Body insets used in onDraw: arrowSize on the arrow side and 0 on the others, set by
     * setDirection.
     */
    int paddingLeft;

    int paddingTop;

    int paddingRight;

    int paddingBottom;

    int width;

    int height;

    /**
     * Cached arrow triangles; only the one for the current direction is ever built.
     */
    Path leftPath;

    Path topPath;

    Path rightPath;

    Path bottomPath;

    RectF bounds;

    public BulbView(Context context) {
        this(context, null);
    }

    public BulbView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BulbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BulbView, defStyle, 0);

        color = a.getColor(0, ContextCompat.getColor(getContext(), R.color.blue_transparent));

        // The default is 10dp converted to pixels, e.g. 20px at density 2.0.
        cornerRadius = a.getDimensionPixelSize(2,
                (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics())));

        // The default is TOP, whose ordinal is 1.
        direction = a.getInt(1, Direction.TOP.ordinal());

        a.recycle();

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        // Half of 20dp in pixels: the arrow is 2*arrowSize wide at its base and arrowSize deep. At
        // density 2.0, 40px / 2 gives 20px.
        arrowSize =
                (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()))
                        / 2;

        setDirection(direction);
    }

    public enum Direction {
        LEFT, TOP, RIGHT, BOTTOM;
    }

    public void setDirection(int dir) {
        direction = dir;

        // Only the side the arrow points to gets arrowSize; these values also inset the body
        // rectangle.
        paddingLeft = direction == Direction.LEFT.ordinal() ? arrowSize : 0;
        paddingTop = direction == Direction.TOP.ordinal() ? arrowSize : 0;
        paddingRight = direction == Direction.RIGHT.ordinal() ? arrowSize : 0;
        paddingBottom = direction == Direction.BOTTOM.ordinal() ? arrowSize : 0;

        // Every side gets arrowSize of padding plus another arrowSize on the arrow side, keeping
        // text clear of both the rounded corners and the arrow. With arrowSize 20 and TOP, the
        // padding is 20, 40, 20, 20.
        setPadding(paddingLeft + arrowSize, paddingTop + arrowSize, paddingRight + arrowSize, paddingBottom + arrowSize);

        // Dropping the caches forces onDraw to rebuild the shapes for the new direction.
        leftPath = null;
        topPath = null;
        rightPath = null;
        bottomPath = null;
        bounds = null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The size is read on each draw, but cached shapes keep the size they were built with
        // until invalidate or setDirection clears them.
        width = getWidth();
        height = getHeight();

        if (direction == Direction.BOTTOM.ordinal()) {
            if (bottomPath == null) {
                bottomPath = new Path();
                // Triangle whose base lies on y = height - arrowSize and whose tip touches the
                // bottom edge. With width 200, height 100 and arrowSize 20, the points are
                // (80,80), (100,100) and (120,80).
                bottomPath.moveTo(width / 2 - arrowSize, height - arrowSize);
                bottomPath.lineTo(width / 2, height);
                bottomPath.lineTo(width / 2 + arrowSize, height - arrowSize);
                bottomPath.lineTo(width / 2 - arrowSize, height - arrowSize);
            }

            canvas.drawPath(bottomPath, paint);
        }

        if (direction == Direction.TOP.ordinal()) {
            if (topPath == null) {
                topPath = new Path();
                topPath.moveTo(width / 2 - arrowSize, arrowSize);
                topPath.lineTo(width / 2, 0);
                topPath.lineTo(width / 2 + arrowSize, arrowSize);
                topPath.lineTo(width / 2 - arrowSize, arrowSize);
            }

            canvas.drawPath(topPath, paint);
        }

        if (direction == Direction.LEFT.ordinal()) {
            if (leftPath == null) {
                leftPath = new Path();
                leftPath.moveTo(arrowSize, height / 2 - arrowSize);
                leftPath.lineTo(0, height / 2);
                leftPath.lineTo(arrowSize, height / 2 + arrowSize);
                leftPath.lineTo(arrowSize, height / 2 - arrowSize);
            }

            canvas.drawPath(leftPath, paint);
        }

        if (direction == Direction.RIGHT.ordinal()) {
            if (rightPath == null) {
                rightPath = new Path();
                rightPath.moveTo(width - arrowSize, height / 2 - arrowSize);
                rightPath.lineTo(width, height / 2);
                rightPath.lineTo(width - arrowSize, height / 2 + arrowSize);
                rightPath.lineTo(width - arrowSize, height / 2 - arrowSize);
            }

            canvas.drawPath(rightPath, paint);
        }

        if (bounds == null) {
            // The body is inset only on the arrow side, so the arrow fills the strip left free
            // there.
            bounds = new RectF(new Rect(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom));
        }

        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        // Called after the shapes are painted so the text lands on top of the bubble.
        super.onDraw(canvas);
    }

    @Override
    public void invalidate() {
        // Clearing the cached shapes here means any invalidate, such as one after a resize, gets
        // shapes fitted to the new size.
        leftPath = null;
        topPath = null;
        rightPath = null;
        bottomPath = null;
        bounds = null;

        super.invalidate();
    }
}

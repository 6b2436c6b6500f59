/*
 * Draws a downward arrow in the background color over a strip along the top, then a smaller
 * triangle inside it filled with a status color. Both shapes are rebuilt on every onDraw from the
 * current size minus padding, reusing the two Path objects that initPaints creates and every
 * constructor calls.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import at.meldalin.flirtchat.tr.R;

public class StatusArrowView extends View {
    Paint backgroundPaint;
    Paint statusPaint;
    Path arrowPath;
    Path indicatorPath;
    int contentWidth;
    int contentHeight;
    /**
     * Holds a color resource id, not a color value: onDraw resolves it with
     * getResources().getColor, so setColor needs an id.
     */
    private int statusColor = R.color.new_transparent;

    public void setColor(int color) {
        statusColor = color;
        invalidate();
    }

    public StatusArrowView(Context context) {
        super(context);

        initPaints();
    }

    public StatusArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    public StatusArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Recomputed on every draw so the shapes follow size and padding changes.
        contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        arrowPath.reset();
        // The arrow's half width and depth are both 0.95 times the content height; for width 200
        // and height 40 the points are (62,0), (100,38) and (138,0).
        arrowPath.moveTo((int)(contentWidth / 2 - contentHeight * 0.95), 0);
        arrowPath.lineTo((contentWidth / 2), (int)(contentHeight * 0.95));
        arrowPath.lineTo((int)(contentWidth / 2 + contentHeight * 0.95), 0);
        arrowPath.lineTo((int)(contentWidth / 2 - contentHeight * 0.95), 0);

        // The strip covers the top third of the content height.
        canvas.drawRect(0, 0, contentWidth, contentHeight / 3, backgroundPaint);

        canvas.drawPath(arrowPath, backgroundPaint);

        indicatorPath.reset();
        // The indicator uses half the content height, so with width 200 and height 40 it spans
        // (80,0), (100,20), (120,0) and sits inside the arrow.
        indicatorPath.moveTo(contentWidth / 2 - contentHeight / 2, 0);
        indicatorPath.lineTo((contentWidth / 2), contentHeight / 2);
        indicatorPath.lineTo(contentWidth / 2 + contentHeight / 2, 0);
        indicatorPath.lineTo(contentWidth / 2 - contentHeight / 2, 0);
        statusPaint.setColor(getResources().getColor(statusColor));

        canvas.drawPath(indicatorPath, statusPaint);
    }

    private void initPaints() {
        // A transparent view background leaves only the drawn shapes visible.
        setBackgroundColor(getResources().getColor(R.color.new_transparent));

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(getResources().getColor(R.color.background));

        statusPaint = new Paint();
        statusPaint.setStyle(Paint.Style.FILL);

        arrowPath = new Path();
        indicatorPath = new Path();
    }
}

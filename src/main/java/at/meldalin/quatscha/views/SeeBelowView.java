/*
 * Inflates view_seebelow into this FrameLayout and shows one text label whose text and pixel size
 * come from the SeeBelow styled attributes. The attributes are read before initView because
 * initView applies the stored text and size to the inflated TextView; setText and setTextSize then
 * write straight to that TextView.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;

public class SeeBelowView extends FrameLayout {

    private TextView textView;
    private String text;
    private int textSize;

    public SeeBelowView(Context context) {
        this(context, null);
    }

    public SeeBelowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeeBelowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // A failure while reading is printed and the array is still recycled in finally.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SeeBelow, 0, 0);

        try {
            text = a.getString(0);
            // 0 when unset, which keeps the size set in the layout.
            textSize = a.getDimensionPixelSize(1, 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            a.recycle();
        }

        initView(context);
    }

    /**
     * Inflating with this view as root attaches the layout and returns this view, so findViewById
     * searches its new children.
     */
    public void initView(Context context) {

        // Inflate the layout
        View header = LayoutInflater.from(context).inflate(R.layout.view_seebelow, this);

        textView= (TextView)header.findViewById(R.id.seebelow_text);
        textView.setText(text);
        // textSize is already in pixels
        if(textSize > 0)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

    }

    /**
     * The argument is a string resource id, not text.
     */
    public void setText(int text) {
        textView.setText(text);
    }

    public void setTextSize(int textSize) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

}

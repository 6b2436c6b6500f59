/*
 * Layout wrapper that inflates view_regfilled into itself in every constructor and exposes setText
 * for its single label.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;

public class RegFilledView extends RelativeLayout {

    private TextView label;

    public RegFilledView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflateLayout(context);
    }

    public RegFilledView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateLayout(context);
    }

    public RegFilledView(Context context) {
        super(context);
        inflateLayout(context);
    }


    public void inflateLayout(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.view_regfilled, this);
        // label is set during construction, so setText works right after the view is created; the
        // inflated children are attached directly to this view.
        label = (TextView) v.findViewById(R.id.regfilled_text);
    }

    public void setText(String theText) {
        label.setText(theText);
    }
}

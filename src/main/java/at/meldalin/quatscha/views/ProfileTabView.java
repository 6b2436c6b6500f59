/*
 * Custom tab view. The constructor reads a title from the ProfileTab styleable and then inflates a
 * layout holding a title label and an underline. setSelected switches the label colour, the
 * underline visibility and the stored flag together.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;

public class ProfileTabView extends RelativeLayout {

    private String title;
    private TextView titleView;
    private boolean selected;
    private View lineView;
    public ProfileTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Index 0 of the ProfileTab styleable array is read as the title; if the attribute is
        // absent, title stays null and the label is shown empty.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ProfileTab,
                0, 0);

        try {
            title = a.getString(0);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The TypedArray is recycled in finally, so it is released even when reading the title
            // fails.
            a.recycle();
        }

        // Inflation runs after the title is read, so inflateLayout can put it straight into the
        // label.
        inflateLayout(context);
    }

    public ProfileTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProfileTabView(Context context) {
        this(context, null);
    }

    public void inflateLayout(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        setBackgroundResource(R.drawable.profiletab_background);
        // Inflating with this view as root attaches the layout's children directly to it, so
        // findViewById on v searches them.
        View v = inflater.inflate(R.layout.view_profiletab, this);
        titleView = (TextView) v.findViewById(R.id.profiletab_title);
        titleView.setText(title);
        lineView = v.findViewById(R.id.profiletab_line);
    }


    public void setText(int resId) {
        // titleView exists only after inflateLayout, which every constructor reaches through the
        // three-argument one.
        titleView.setText(resId);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Selected shows black text and the visible line; unselected shows grey text and removes the
     * line from layout with GONE. The flag is stored last, and isSelected reports this field
     * because super.setSelected is never called.
     */
    @Override
    public void setSelected(boolean isSelected) {
        if(isSelected){
            titleView.setTextColor(getResources().getColor(R.color.text_black));
            lineView.setVisibility(VISIBLE);
        }
        else{
            titleView.setTextColor(getResources().getColor(R.color.text_grey));
            lineView.setVisibility(GONE);
        }

        selected = isSelected;
    }
}

/*
 * Shows a switch tied to one bit of a long preference, and reads the bit index from the view's
 * attributes. bindTitle reads the preference, sets the switch to RIGHT when the bit is set, and
 * installs two listeners. The switch's listener writes the switch's current status into the bit,
 * and the row's listener flips the switch and the bit together. An unset preference defaults to
 * Long.MAX_VALUE, so every flag below bit 63 starts out on.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import at.meldalin.flirtchat.tr.R;

public class NewsSwitchPreferenceView extends BasePreferenceView {

    /**
     * Bit index into the long preference; readAttributes rejects the -1 default, so every layout
     * using this view must set it.
     */
    private int prefFlag;

    public NewsSwitchPreferenceView(Context context) {
        super(context);
    }

    public NewsSwitchPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewsSwitchPreferenceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NewsSwitchPreferenceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void readAttributes(TypedArray ta) {
        super.readAttributes(ta);
        prefFlag = ta.getInt(0, -1);
        if (prefFlag == -1)
            throw new IllegalStateException("prefflag not set!");
    }

    @Override
    protected void inflateLayout(Context context) {
        bindTitle(LayoutInflater.from(context).inflate(R.layout.view_newsswitchpreference, this));
    }

    @Override
    protected void bindTitle(View rootView) {
        super.bindTitle(rootView);
        final long pref = getLongPref(Long.MAX_VALUE);
        final boolean checked = isFlagSet(prefFlag, pref);

        final SwitchNDView switchView = (SwitchNDView) rootView.findViewById(R.id.pref_switch);
        switchView.setColors(R.color.block_grey, R.color.blue, R.color.grey);
        switchView.setIcons(null, BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_tick));

        switchView.setStatus(checked ? SwitchView.Status.RIGHT : SwitchView.Status.LEFT);

	    switchView.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    long pref = getLongPref(Long.MAX_VALUE);
			    if (switchView.getStatus() == SwitchView.Status.RIGHT) {
				    // For prefFlag 3, this ORs in 8 to set the bit; the else branch ANDs with
				    // Long.MAX_VALUE minus 8 to clear it.
				    setLongPref(pref | (1L << prefFlag));
			    } else {
				    setLongPref(pref & (Long.MAX_VALUE - (1L << prefFlag)));
			    }
		    }
	    });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                long pref = getLongPref(Long.MAX_VALUE);
                if (switchView.getStatus() == SwitchView.Status.RIGHT) {
                    switchView.setStatus(SwitchView.Status.LEFT);
                    setLongPref(pref & (Long.MAX_VALUE - (1L << prefFlag)));
                } else {
                    switchView.setStatus(SwitchView.Status.RIGHT);
                    setLongPref(pref | (1L << prefFlag));
                }
            }
        });
    }

    /**
     * Tests one bit: for flagIndex 2 and sum 5 (binary 101), 4 & 5 is 4, so the flag is set.
     */
    private boolean isFlagSet(int flagIndex, long sum) {
        return (((1L << flagIndex) & sum) > 0L);
    }
}

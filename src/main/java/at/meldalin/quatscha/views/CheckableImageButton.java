/*
 * ImageButton that keeps a checked state and exposes it as android's state_checked drawable state,
 * so state-list drawables can show it. checkMode, from the CheckableComponent styled attribute,
 * decides what a click does. Mode 0 always checks, 1 toggles, and any other value leaves the state
 * alone. setChecked refreshes the drawable state only on a real change, and onCreateDrawableState
 * adds state_checked while checked.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

import at.meldalin.flirtchat.tr.R;

public class CheckableImageButton extends ImageButton implements Checkable {

    private static final int[] CHECKED_STATE_SET = {
                                                    android.R.attr.state_checked
    };

    protected boolean checked;

    /**
     * Read from styled attribute index 0, default 0: 0 checks on click, 1 toggles on click.
     */
    protected int checkMode;

    public CheckableImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckableComponent);

        checkMode = a.getInt(0, 0);

        a.recycle();

        // The initial state comes from the layout attributes and is false when absent.
        checked = attrs.getAttributeBooleanValue(android.R.attr.state_checked, false);
    }

    public CheckableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckableComponent);

        checkMode = a.getInt(0, 0);

        a.recycle();

        checked = attrs.getAttributeBooleanValue(android.R.attr.state_checked, false);
    }

    public CheckableImageButton(Context context) {
        super(context);

        checkMode = 0;
        checked = false;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Skipping unchanged values avoids a needless drawable refresh.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        // Goes through setChecked so the drawable state is refreshed too.
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        /**
         * Set the checked state before sending the OnClickEvent
         */
        if (checkMode == 0) {
            // set true
            setChecked(true);
        }
        else if (checkMode == 1) {
            // toggle state
            toggle();
        }

        return super.performClick();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks the parent for room for one more state, so merging state_checked fits in the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + CHECKED_STATE_SET.length);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Redraws so the image reflects the new state straight away.
        invalidate();
    }
}

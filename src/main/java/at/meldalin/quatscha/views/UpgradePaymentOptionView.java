/*
 * Renders one payment method as a row with a title, an optional image and a checkbox, and reports
 * its optionId to the listener on click. setImage swaps the title for an image and moves the
 * separator and checkbox to match. enforceChecked locks the checkbox in the checked state.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;

public class UpgradePaymentOptionView extends RelativeLayout {

    public interface OptionListener {
        public void onOptionSelected(int optionId);
    }

    private int optionId;
    private TextView titleView;
    private ImageView imageView;
    private View separatorView;
    private CheckBox checkBox;
    private OptionListener listener = null;

    public UpgradePaymentOptionView(Context context) {
        super(context);
    }

    public UpgradePaymentOptionView(Context context, String title, int optionId, OptionListener listener) {

        this(context);

        View root = LayoutInflater.from(context).inflate(R.layout.view_upgradepaymentoption, this);

        this.optionId = optionId;
        this.listener = listener;

        separatorView = root.findViewById(R.id.upo_separator);
        titleView = (TextView) root.findViewById(R.id.upo_title);
        titleView.setText(title);

        imageView = (ImageView) root.findViewById(R.id.upo_image);
        checkBox = (CheckBox) root.findViewById(R.id.upo_check);

        // The checkbox is made visible only when no listener is given; with a listener its
        // visibility stays as the layout defines it.
        if (listener == null) {
            checkBox.setVisibility(VISIBLE);
        }

        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clicks are ignored when no listener was given.
                if (UpgradePaymentOptionView.this.listener != null) {
                    UpgradePaymentOptionView.this.listener.onOptionSelected(UpgradePaymentOptionView.this.optionId);
                }
            }
        });
    }

    public void setImage(int resourceId) {

        // -1 means no image, and the title layout is kept.
        if (resourceId != -1) {
            imageView.setImageResource(resourceId);
            imageView.setVisibility(VISIBLE);

            // hide title
            titleView.setVisibility(GONE);

            // move separator view
            RelativeLayout.LayoutParams separatorParams = (LayoutParams) separatorView.getLayoutParams();
            // The separator is placed below the image and the checkbox is aligned to its top,
            // because the title is hidden and can no longer serve as the anchor.
            separatorParams.addRule(RelativeLayout.BELOW, R.id.upo_image);

            RelativeLayout.LayoutParams checkboxParams = (LayoutParams) checkBox.getLayoutParams();
            checkboxParams.addRule(RelativeLayout.ALIGN_TOP, R.id.upo_image);
        }
    }

    public void setChecked(boolean isChecked) {
        checkBox.setChecked(isChecked);
    }

    public void enforceChecked() {
        // Every change re-checks the box, so unchecking by the user or by a later
        // setChecked(false) flips it back to checked.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkBox.setChecked(true);
            }
        });
    }

    public void hideSeparator() {
        separatorView.setVisibility(INVISIBLE);
    }
}

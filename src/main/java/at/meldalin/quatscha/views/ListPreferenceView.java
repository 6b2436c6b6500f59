/*
 * Preference row that stores one string chosen from a string-array resource. readAttributes reads
 * the array id and throws if it is missing. bindTitle shows the stored value as the summary and
 * makes a tap open a single-choice list dialog; picking an item stores it, updates the summary and
 * remembers its index. bindTitle uses prefItemsResId, so readAttributes must have run before it.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.dialogs.ListDialogFragment;

public class ListPreferenceView extends BasePreferenceView {
    private int prefItemsResId;

    public ListPreferenceView(Context context) {
        super(context);
    }

    public ListPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPreferenceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ListPreferenceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void readAttributes(TypedArray a) {
        super.readAttributes(a);
        // The entry at index 1 of the given attribute array names the items array; a missing entry
        // yields -1 and throws.
        prefItemsResId = a.getResourceId(1, -1);
        if (prefItemsResId == -1) {
            throw new IllegalStateException("prefitems not set!");
        }
    }

    @Override
    protected void inflateLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View mainView = inflater.inflate(R.layout.view_preference, this);
        bindTitle(mainView);
    }

    @Override
    protected void bindTitle(final View mainView) {
        super.bindTitle(mainView);
        // The array needs at least one item, or items[0] below throws.
        final String[] items = getResources().getStringArray(prefItemsResId);

        String selectedLanguage = getStringPref(items[0]);

        final TextView summary = (TextView) mainView.findViewById(R.id.pref_summary);
        summary.setText(selectedLanguage);
        // index of the stored value; equals items.length when nothing matches
        int current = 0;
        for (String item : items) {
            if (item.equalsIgnoreCase(selectedLanguage)) {
                break;
            }
            current++;
        }
        // A one-element array lets the anonymous listeners keep the index up to date across
        // dialogs. For example, a stored "deutsch" in ["English", "Deutsch"] matches
        // case-insensitively at 1, and an unknown value gives 2, which is passed to
        // setSelectedIndex unchanged.
        final int[] selected = {current};
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ListDialogFragment.ListDialogBuilder builder = new ListDialogFragment.ListDialogBuilder();

                builder.setItems(items).setTitle(title).setCancelable(true).setSelectedIndex(selected[0])
                        .setItemListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                // which indexes items directly. The value is stored first, then
                                // the summary and remembered index follow, so the next dialog
                                // preselects it.
                                setStringPref(items[which]);
                                summary.setText(items[which]);
                                selected[0] = which;
                            }
                        });
                // The view's context must be an android.support.v7.app.AppCompatActivity, or this cast throws.
                builder.show(((android.support.v7.app.AppCompatActivity) getContext())
                        .getSupportFragmentManager(), "");
            }
        });
    }

}

/*
 * Renders one purchasable billing option as a tappable row. The constructor inflates one of two
 * layouts depending on forWinBack, formats the price with a smaller superscript part, fills the
 * matching text fields from the BillingOption and reports the given optionId to the listener on
 * click. Selection is shown only through the background colour.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.billing.BillingOption;
import at.meldalin.quatscha.common.AppConfig;

public class BillingOptionView extends RelativeLayout {

    public interface BillingOptionListener {
        void onOptionSelected(int optionId);
    }

    int optionId;
    private View separatorView;
    private BillingOptionListener listener = null;

    public BillingOptionView(Context context) {
        super(context);
    }

    public BillingOptionView(Context context, BillingOption option, int optionId, BillingOptionListener listener,
            boolean forWinBack) {

        this(context);

        // forWinBack picks the layout and also which set of text views is filled below, so both
        // choices must match the layout's ids.
        View root = LayoutInflater.from(context).inflate(forWinBack ? R.layout.view_billingoption_freemium : R.layout.view_billingoption, this);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));

        this.optionId = optionId;
        this.listener = listener;

        separatorView = root.findViewById(R.id.bo_separator);
        // The popular marker is visible only for the preselected option.
        root.findViewById(R.id.bo_popular).setVisibility(option.preselected ? View.VISIBLE : View.GONE);

        // format price string
        TextView uxView = (TextView) root.findViewById(R.id.bo_price);
        String text = option.price;
        // By default the superscript covers the last two characters; for example "4.99" has length
        // 4, so characters 2 and 3, "99", are raised.
        int sup_start = text.length();

        // For these languages the two space-separated halves are swapped and the superscript ends
        // at the first space; for example "X 12,99" becomes "12,99 X", the space is at 5, and
        // characters 3 and 4, "99", are raised.
        if (AppConfig.defaultLanguage.equals("ru") || AppConfig.defaultLanguage.equals("tr")) {
            String[] parts = text.split(" ");
            text = parts[1] + " " + parts[0];
            sup_start = text.indexOf(" ");
        }

        Spannable spanTxt = Spannable.Factory.getInstance().newSpannable(text);
        SuperscriptSpan span = new SuperscriptSpan();
        spanTxt.setSpan(span, sup_start - 2, sup_start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // The dip flag is false, so the dimension is applied as raw pixels, matching
        // getDimensionPixelSize.
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_medium), false);
        spanTxt.setSpan(sizeSpan, sup_start - 2, sup_start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        uxView.setText(spanTxt);

        if (forWinBack) {
            ((TextView) root.findViewById(R.id.bo_ptime)).setText(option.amount);
            ((TextView) root.findViewById(R.id.bo_priceunit)).setText(option.currency);
            ((TextView) root.findViewById(R.id.bo_pricetotal)).setText(option.priceLabel);
            ((TextView) root.findViewById(R.id.bo_pricesave)).setText(option.periodLabel);
        } else {
            ((TextView) root.findViewById(R.id.bo_title)).setText(option.id);
            ((TextView) root.findViewById(R.id.bo_desc)).setText(option.title);
            ((TextView) root.findViewById(R.id.bo_duration)).setText(option.description);
        }

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reports the id given at construction; with a null listener, clicks do nothing.
                if (BillingOptionView.this.listener != null) {
                    BillingOptionView.this.listener.onOptionSelected(BillingOptionView.this.optionId);
                }
            }
        });
    }

    public void hideSeparator() {
        separatorView.setVisibility(INVISIBLE);
    }

    /**
     * Only the background changes: light grey when selected, white otherwise.
     */
    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            setBackgroundColor(this.getResources().getColor(R.color.lightgrey));
        } else {
            setBackgroundColor(this.getResources().getColor(R.color.white));
        }
    }

}

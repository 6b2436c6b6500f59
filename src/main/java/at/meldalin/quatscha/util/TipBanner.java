package at.meldalin.quatscha.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.AppConfig;

/**
 * A one-time tip shown at the top of a screen. Each tip id owns bit (1 << tipId) of the tip mask;
 * a set bit means the tip has not been dismissed yet. Tapping the banner clears the bit, which is
 * saved under "quatschapref_tipmask". The text is the string resource "tip_" + tipId; a tip
 * without such a resource is not shown.
 */
public class TipBanner {

    private static final String PREF_KEY = "quatschapref_tipmask";
    private static final long ALL_TIPS = 0xFFFFFFFFL;

    private static long tipMask = ALL_TIPS;

    private final View root;
    private final int tipId;
    private TextView bannerView;

    public TipBanner(View root, int tipId) {
        this.root = root;
        this.tipId = tipId;
    }

    public static void setTipMask(long mask) {
        tipMask = mask;
    }

    /**
     * Shows every tip again.
     */
    public static void resetTipMask() {
        tipMask = ALL_TIPS;
        AppConfig.saveLong(PREF_KEY, tipMask);
    }

    private long bit() {
        return 1L << tipId;
    }

    public boolean isPending() {
        return (tipMask & bit()) != 0;
    }

    /**
     * Adds the banner as the first child of root if the tip is still pending. animate fades it in.
     */
    public void show(boolean animate) {
        if (!isPending() || !(root instanceof ViewGroup) || bannerView != null) {
            return;
        }
        Context context = root.getContext();
        int textId = context.getResources().getIdentifier("tip_" + tipId, "string", context.getPackageName());
        if (textId == 0) {
            return;
        }

        bannerView = new TextView(context);
        bannerView.setText(UIUtils.fromHtmlCompat(context.getString(textId)));
        bannerView.setGravity(Gravity.CENTER_VERTICAL);
        bannerView.setBackgroundColor(context.getResources().getColor(R.color.yellow));
        int pad = UIUtils.dpToPx(8);
        bannerView.setPadding(pad, pad, pad, pad);
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ((ViewGroup) root).addView(bannerView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (animate) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(300);
            bannerView.startAnimation(fadeIn);
        }
    }

    /**
     * Hides the banner and marks the tip as seen for good.
     */
    public void dismiss() {
        tipMask &= ~bit();
        AppConfig.saveLong(PREF_KEY, tipMask);
        if (bannerView != null) {
            ((ViewGroup) root).removeView(bannerView);
            bannerView = null;
        }
    }
}

/*
 * Builds the row once in the constructor: a mode switch set to the given status, whose clicks make
 * the adapter reload, and a preview image of the given content. Without first content the image is
 * hidden and only the switch remains.
 */
package at.meldalin.quatscha.views;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.util.adapters.CategoryContentAdapter;

/**
 * The special row of a category list: the mode switch (LEFT shows category 131072, RIGHT 262144)
 * next to a preview of the list's first item. Toggling the switch reloads the adapter.
 */
public class PromoItemView extends LinearLayout {

    public PromoItemView(BaseActivity activity, Handler handler, SwitchView.Status switchStatus, UGCContent firstContent,
            final CategoryContentAdapter adapter) {
        super(activity);
        setOrientation(HORIZONTAL);

        View view = LayoutInflater.from(activity).inflate(R.layout.view_promoitem, this);

        final SwitchNDView switchView = (SwitchNDView) view.findViewById(R.id.promo_switch);
        switchView.setStatus(switchStatus);
        switchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is read at click time and mapped to 131072 for LEFT and 262144 for
                // any other status.
                adapter.reload(switchView.getStatus() == SwitchView.Status.LEFT ? 131072 : 262144);
            }
        });

        QuatschaImageView image = (QuatschaImageView) view.findViewById(R.id.promo_image);
        // A null first content means there is nothing to preview, so the image is removed from the
        // layout.
        if (firstContent != null) {
            // The handler and overlay data are set before load so the image loads with them in
            // place.
            image.setThreadHandler(handler);
            image.setOverlay(firstContent);
            image.setAgeRating(firstContent.height);
            image.load(firstContent.getContentId(), firstContent.getType(), firstContent.getSequence(), false);
        } else {
            image.setVisibility(View.GONE);
        }
    }
}

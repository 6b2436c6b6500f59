/*
 * Renders one select attribute as a grid of round icons, one per option, with each option's
 * drawable picked by its position among the attribute's values. The constructor picks the icon set
 * from the attribute type and the server type and chooses a separator by mode; refreshIcons then
 * rebuilds the grid from a SelectValue bit set. In mode 1 only set options are shown and none is
 * clickable. In other modes every option is shown, and a tap flips its bit, redraws the grid,
 * stores the value in the search when one is given and posts a ResultHolder on the EventBus.
 */
package at.meldalin.quatscha.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.SelectOption;
import at.meldalin.quatscha.entities.SelectValue;
import at.meldalin.quatscha.entities.UserProfileAttribute;
import at.meldalin.quatscha.events.ResultHolder;
import at.meldalin.quatscha.util.UIUtils;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Provides title and value comfortably.
 */
public class ProfileIconAttributeView extends LinearLayout {
    /**
     * Drawables indexed by option position; only attribute types 1 (six icons) and 3 (twelve
     * icons) fill this array.
     */
    private int[] iconResIds;
    private UserProfileAttribute attribute;
    private TextView title;
    private LinearLayout container;
    /**
     * Mode 1 shows only the selected options and adds no click handlers; mode 3 adds a billing
     * check on taps and shows separator A.
     */
    private int mode;

    public ProfileIconAttributeView(Context ctx, int mode, int attributeType, UserProfileAttribute attr) {
        super(ctx);
        setOrientation(LinearLayout.VERTICAL);
        setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.element_margin_half));
        View view = LayoutInflater.from(ctx).inflate(R.layout.view_profileinfoattribute_icons, this);
        this.attribute = attr;
        this.mode = mode;

        title = (TextView) view.findViewById(R.id.piai_title);
        container = (LinearLayout) view.findViewById(R.id.piai_container);

        if (attributeType == 1)
        {
            iconResIds = new int[6];
            // Server type 4 gets the _xb variant of the six drawables; every other server type
            // gets the plain set.
            if (SessionManager.getInstance().getServerType() == 4) {
                iconResIds[0] = R.drawable.social_profile_pos_01_xb;
                iconResIds[1] = R.drawable.social_profile_pos_02_xb;
                iconResIds[2] = R.drawable.social_profile_pos_03_xb;
                iconResIds[3] = R.drawable.social_profile_pos_04_xb;
                iconResIds[4] = R.drawable.social_profile_pos_05_xb;
                iconResIds[5] = R.drawable.social_profile_pos_06_xb;
            }
            else {
                iconResIds[0] = R.drawable.social_profile_pos_01;
                iconResIds[1] = R.drawable.social_profile_pos_02;
                iconResIds[2] = R.drawable.social_profile_pos_03;
                iconResIds[3] = R.drawable.social_profile_pos_04;
                iconResIds[4] = R.drawable.social_profile_pos_05;
                iconResIds[5] = R.drawable.social_profile_pos_06;
            }
        }
        else if (attributeType == 3)
        {
            iconResIds = new int[12];
            iconResIds[0] = R.drawable.ic_toy_01;
            iconResIds[1] = R.drawable.ic_toy_02;
            iconResIds[2] = R.drawable.ic_toy_03;
            iconResIds[3] = R.drawable.ic_toy_04;
            iconResIds[4] = R.drawable.ic_toy_05;
            iconResIds[5] = R.drawable.ic_toy_06;
            iconResIds[6] = R.drawable.ic_toy_07;
            iconResIds[7] = R.drawable.ic_toy_08;
            iconResIds[8] = R.drawable.ic_toy_09;
            iconResIds[9] = R.drawable.ic_toy_10;
            iconResIds[10] = R.drawable.ic_toy_11;
            iconResIds[11] = R.drawable.ic_toy_12;
        }

        View sepTypeA = view.findViewById(R.id.piai_sep_typeA);
        View sepTypeB = view.findViewById(R.id.piai_sep_typeB);

        // Mode 3 shows separator A, and every other mode shows separator B.
        sepTypeA.setVisibility(mode == 3 ? VISIBLE : GONE);
        sepTypeB.setVisibility(mode == 3 ? GONE : VISIBLE);
    }

    public void refreshIcons(final SelectValue attributeValue, final UserSearch search)
    {
        // in every mode but 1 all options are shown and can be toggled
        boolean showAllOptions = mode != 1;
        int columns;

        Resources resources = getResources();
        int resizedImageSize = resources.getDimensionPixelSize(R.dimen.iconelement_imagesize);
        int iconElementMargin = resources.getDimensionPixelSize(R.dimen.element_margin_half);
        // Each cell is the icon size plus a half margin on both sides.
        int columnWidth = resizedImageSize + 2 * iconElementMargin;

        int screenWidth = UIUtils.getScreenWidth((Activity) getContext());

        int screenLeftMargin;
        // Fits as many whole columns as the screen width allows and splits the leftover to center
        // the grid; e.g. width 1080 and cells of 112 give 9 columns using 1008, leaving 72, so a
        // left padding of 36.
        columns = screenWidth / columnWidth;

        int widthForColumns = columns * columnWidth;
        int overhead = screenWidth - widthForColumns;
        screenLeftMargin = overhead / 2;

        ArrayList<SelectOption> icons = new ArrayList<>();
        for (SelectOption option : attribute.values) {
            // Mode 1 keeps only the options whose bit is set in the value; other modes keep every
            // option.
            if (showAllOptions || attributeValue.testBit(option.id))
                icons.add(option);
        }

        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        // Clearing first matters because each tap calls refreshIcons again, which would otherwise
        // stack a second grid below the first.
        container.removeAllViews();

        // Margin
        if (showAllOptions) {
            container.setPadding(screenLeftMargin, 0, 0, 0);
        } else{
            // Read-only rows start at the standard element margin, minus the half margin that each
            // icon cell already adds.
            container.setPadding(resources.getDimensionPixelSize(R.dimen.element_margin) - iconElementMargin, 0, 0, 0);
        }

        // inner padding of each icon
        int innerPadding = resources.getDimensionPixelSize(R.dimen.iconelement_padding);

        int i = 0;
        // Fills rows of up to columns icons each; i carries across rows, so 14 icons in 9 columns
        // give a row of 9 and a row of 5.
        while (i < icons.size())
        {
            LinearLayout row = new LinearLayout(this.getContext());
            for (int j = 0; (j < columns) && i < icons.size(); j++, i++)
            {
                final SelectOption opt = icons.get(i);
                View iconElement = inflater.inflate(R.layout.view_profileinfoattribute_iconelement, null);
                ImageView icon = (ImageView) iconElement.findViewById(R.id.piaie_icon);
                TextView text = (TextView) iconElement.findViewById(R.id.piaie_text);

                // The drawable is chosen by the option's index in attribute.values, not by its id,
                // so iconResIds needs at least as many entries as the attribute has values.
                icon.setImageResource(iconResIds[attribute.indexOfValue(opt.id)]);

                // Options with their bit set get the green circle; the rest get the grey one.
                if (attributeValue.testBit(opt.id))
                    icon.setBackgroundResource(R.drawable.nd_circle_inner_green);
                else
                    icon.setBackgroundResource(R.drawable.nd_circle_inner_grey);

                icon.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);

                text.setText(opt.name);

                if (showAllOptions) {
                    iconElement.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only mode 3 requires the billing check before a toggle; in other
                            // modes every tap flips the bit.
                            if (mode != 3 || UIUtils.checkBillingFeature(6, getContext(), ((AppCompatActivity) getContext()).getSupportFragmentManager())) {

                                if (attributeValue.testBit(opt.id))
                                    attributeValue.clearBit(opt.id);
                                else
                                    attributeValue.setBit(opt.id);

                                // Rebuilds the grid from the changed value so the circle colors
                                // update.
                                refreshIcons(attributeValue, search);

                                // The search may be null; the event below is posted either way.
                                if (search != null) {
                                    search.attributes.put(attribute.attributeId, attributeValue);
                                }

                                EventBus.getDefault().post(new ResultHolder(attribute.attributeId, attributeValue));
                            }
                        }
                    });
                }

                row.addView(iconElement);
            }
            container.addView(row);
        }
    }

    public void setTitle(String _title) {
        title.setText(_title);
    }
}

/*
 * Shows a promotional list tile in place of a user row. It has a square picture area of a fixed
 * size and text or button blocks chosen by a payload's identifier. setContent first hides all
 * three blocks and then reveals the ones for the identifier. The payload is kept for
 * getUserListItem.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.entities.ResponsePayload;

public class PeopleListTeaserView extends RelativeLayout {

    private ResponsePayload userListItem;
    private LinearLayout arrayBlock;
    private LinearLayout buttonBlock;
    private LinearLayout actionBlock;
    private TextView titleText;
    private TextView actionText;
    private TextView subtitleText;
    private Button button;

    private int size;

    public PeopleListTeaserView(Context context, int sizeParam) {
        super(context);

        // Assigned before initLayout, which sizes the picture from it.
        size = sizeParam;

        initLayout(context);
    }

    public void setContent(ResponsePayload param) {
        userListItem = param;

        arrayBlock.setVisibility(GONE);
        buttonBlock.setVisibility(GONE);
        actionBlock.setVisibility(GONE);

        // Subtracting 0x01000000 lowers the alpha byte by one, so 0xFF336699 becomes 0xFE336699.
        // With an alpha of 0 the subtraction wraps, so 0x00336699 becomes 0xFF336699.
        setBackgroundColor(userListItem.value - 0x01000000);

        // Identifier 2 shows the action and array blocks, and 3 shows the array block alone.
        // Identifiers 4, 8, 9 and 10 show the button block. Any other identifier leaves only the
        // background and picture.
        switch (userListItem.identifier) {
            case 2:
                actionBlock.setVisibility(VISIBLE);
                // falls through: the array block is shown as well

            case 3:
                arrayBlock.setVisibility(VISIBLE);
                titleText.setText(userListItem.label);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                actionText.setText(userListItem.description);
                break;

            case 4:
            case 8:
            case 9:
            case 10:
                buttonBlock.setVisibility(VISIBLE);
                subtitleText.setText(userListItem.label);
                subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                button.setText(userListItem.description);
                break;

            default:
                break;
        }
    }

    public ResponsePayload getUserListItem(){
        return userListItem;
    }

    private void initLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_peoplelist_teaser, this, true);

        View pictureView = findViewById(R.id.peoplelistitem_img);

        arrayBlock = (LinearLayout) findViewById(R.id.peoplelistteaser_array_block);
        titleText = (TextView) findViewById(R.id.peoplelistteaser_array_text);
        actionBlock = (LinearLayout) findViewById(R.id.peoplelistteaser_array_actionblock);
        actionText = (TextView) findViewById(R.id.peoplelistteaser_array_actiontext);

        buttonBlock = (LinearLayout) findViewById(R.id.peoplelistteaser_button_block);
        subtitleText = (TextView) findViewById(R.id.peoplelistteaser_button_text);

        button = (Button) findViewById(R.id.peoplelistteaser_button_actiontext);

        // The dimension resolves to pixels and is truncated to an int before being used as padding
        // on all sides.
        int margin = (int) getResources().getDimension(R.dimen.peoplelistitem_margin);
        setPadding(margin, margin, margin, margin);

        // Replaces the picture's params from the layout file with a square of the given size,
        // which also drops any positioning rules those params held.
        LayoutParams layoutParams = new LayoutParams(size, size);
        pictureView.setLayoutParams(layoutParams);
    }
}

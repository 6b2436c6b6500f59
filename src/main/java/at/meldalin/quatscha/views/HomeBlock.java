/*
 * A collapsible home-screen block: a colored header with a zero-padded number or an icon and a
 * text, above a body that callers fill through addBlockElement. Tapping the header toggles the
 * body. Expanding swaps the switch arrow, reports an analytics event and asks the owning
 * HomeFragment to scroll to this block. The expanded state is not stored separately but read from
 * the body's visibility. The static maxNumber is shared by all blocks and only sets how many
 * digits each number is padded to.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.fragments.HomeFragment;

public class HomeBlock extends LinearLayout {

    private TextView numberView;
    private TextView textView;
    private ImageView iconView;
    private ImageView switchView;
    public LinearLayout body;
    private RelativeLayout headerLayout;
    private int index;
    private HomeFragment callback;
    /**
     * Shared by all instances; setNumber pads to its digit count, and setMaxNumber keeps it at 2
     * or more.
     */
    static int maxNumber = 2;

    public HomeBlock(Context context, HomeFragment callback, int number, String text, int backgroundId, int iconId, int index) {
        super(context);
        // index must be set before initViews, because the creation event and the header listener
        // both use it.
        this.index = index;
        initViews(context);
        setNumber(number);
        setText(text);
        setBackground(backgroundId);
        setIcon(iconId);
        this.callback = callback;
    }

    /**
     * Values below 2 are raised to 2. Since digitCount(2) is 1, padding only starts once the
     * maximum reaches 10, e.g. max 12 turns 3 into "03".
     */
    public static void setMaxNumber(int n) {
        maxNumber = n;
        if (maxNumber < 2)
            maxNumber = 2;
    }

    public void initViews(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_homeblock, this);
        setOrientation(LinearLayout.VERTICAL);

        numberView = (TextView) findViewById(R.id.homeblock_number);
        textView = (TextView) findViewById(R.id.homeblock_text);
        iconView = (ImageView) findViewById(R.id.homeblock_icon);

        switchView = (ImageView) findViewById(R.id.homeblock_switch);
        body = (LinearLayout) findViewById(R.id.homeblock_body);

        headerLayout = (RelativeLayout) findViewById(R.id.homeblock_header);

        headerLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isExpanded())
                    collapse();
                else {
                    expand();
                    QuatschaApp.trackEvent("hometeaser", "expand_"+index, "", 0);
                }
            }
        });

        QuatschaApp.trackEvent("hometeaser", "created_" + index, "", 0);

        // Every block starts collapsed. collapse does not touch callback, so callback can be
        // assigned after initViews returns.
        collapse();
    }

    public boolean isExpanded() {
        return (body.getVisibility() == View.VISIBLE);
    }

    public void expand() {
        body.setVisibility(View.VISIBLE);
        switchView.setImageResource(R.drawable.nd_light_navigation_collapse);

        // let the owner scroll to this block after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.scrollToBlock(HomeBlock.this);
            }
        }, 100);
    }

    public void collapse() {
        body.setVisibility(View.GONE);
        switchView.setImageResource(R.drawable.nd_light_navigation_expand);
    }

    public void addBlockElement(View view, boolean rightPad) {
        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int px;
        if (view instanceof Button)
            px = getResources().getDimensionPixelSize(R.dimen.element_margin_quarter);
        else
            px = getResources().getDimensionPixelSize(R.dimen.element_margin_half);
        // Both side margins are px when rightPad is true and 0 otherwise. The bottom margin is
        // always a quarter margin, and buttons get a quarter rather than a half side margin.
        lllp.setMargins(rightPad ? px : 0, 0, !rightPad ? 0 : px, getResources().getDimensionPixelSize(R.dimen.element_margin_quarter));
        body.addView(view, lllp);
    }

    public void setNumber(int number) {
        // Clamped at 0 so numbers longer than maxNumber print unpadded; e.g. maxNumber 100 and
        // number 7 give a difference of 2 and the text "007".
        int displayDiff = digitCount(maxNumber) - digitCount(number);
        if (displayDiff < 0)
            displayDiff = 0;
        String numberString = "" + number;
        for (int i = 0; i < displayDiff; i++)
            numberString = "0" + numberString;
        numberView.setText(numberString);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * Redirected to the header, so the body keeps its own background.
     */
    @Override
    public void setBackgroundResource(int resId) {
        headerLayout.setBackgroundResource(resId);
    }

    public void setBackground(int color) {
        int a = 255;
        // Adds a full alpha byte on top of an RGB value, e.g. 0x336699 becomes 0xFF336699.
        color = color + (a << 24);
        headerLayout.setBackgroundColor(color);
    }

    public void setIcon(int iconId) {
        // Icon id 0 hides the icon but keeps its space and leaves the number visible; any other id
        // shows the icon in place of the number.
        if (iconId == 0) {
            iconView.setVisibility(View.INVISIBLE);
        }
        else {
            iconView.setImageResource(iconId);
            numberView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Counts decimal digits by repeated division by 10, e.g. 120 → 12 → 1 → 0 gives 3. Zero is
     * special-cased to 1 because the loop would not run for it.
     */
    static int digitCount(int n) {
        int count = 0;
        if (n == 0)
            return 1;
        while (n > 0) {
            n /= 10;
            count++;
        }
        return count;
    }
}

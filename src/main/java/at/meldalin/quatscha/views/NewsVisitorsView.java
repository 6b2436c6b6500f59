/*
 * Shows a news entry about profile visitors: a title that depends on the total count, the visitors
 * as people items, and a relative time. The constructor finds the child views and wires the action
 * button to open the home activity at position 14, clearing the activities above it. Each call to
 * bindVisitors clears and rebuilds the user list. The context must be an Activity, since it is
 * cast for the screen width and to BaseActivity for the billing check.
 */
package at.meldalin.quatscha.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.entities.NewsItem;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.util.UIUtils;

public class NewsVisitorsView extends LinearLayout {

    private TextView title, time;
    private LinearLayout userList;

    public NewsVisitorsView(final Context context) {
        super(context);

        View v = LayoutInflater.from(context).inflate(R.layout.view_newsvisitors, this);
        setOrientation(VERTICAL);

        title = (TextView) v.findViewById(R.id.visitors_title);
        time = (TextView) v.findViewById(R.id.visitors_time);
        userList = (LinearLayout) v.findViewById(R.id.visitors_userlist);
        
        v.findViewById(R.id.visitors_action).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HomeActivity.class);
                intent.putExtra("a.c.homepos", 14);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        });
    }

    public void bindVisitors(final Context context, Handler threadhandler, NewsItem item, int totalLength, User[] visitors) {

        // totalLength only drives the title and can differ from visitors.length. A value of 5
        // gives the plural title with 5, while 1 or less gives the single-visitor text.
        if (totalLength > 1) {
            title.setText(UIUtils.fromHtmlCompat(getResources().getString(R.string.news_title_more, totalLength)));
        } else {
            title.setText(R.string.news_title_one);
        }

        // The list is emptied first so repeated binds do not append to earlier entries.
        userList.removeAllViews();
        int numColumns = context.getResources().getInteger(R.integer.peoplelist_columncount);
        int itemSpace = (int) context.getResources().getDimension(R.dimen.peoplelistitem_spacing);
        int itemMargin = (int) (context.getResources().getDimension(R.dimen.peoplelistitem_margin));
        
        // imageWidth subtracts the gaps between columns, two margins per item and the outer
        // margins, while itemWidth leaves out the per-item margins. With a 720 screen, 3 columns,
        // spacing 10 and margin 5, the image is (720-20-30-10)/3 = 220 and the item is
        // (720-20-10)/3 = 230.
        int imageWidth = (UIUtils.getScreenWidth((Activity)context) - (itemSpace * (numColumns - 1)) - (numColumns * 2 * itemMargin) - itemMargin * 2) / numColumns;
        int itemWidth = (UIUtils.getScreenWidth((Activity)context) - (itemSpace * (numColumns - 1)) - itemMargin * 2) / numColumns;
        
        int containerPadding = itemMargin;

        int updateStartPos = 0;
        int end = updateStartPos;
        // end counts finished rows, so pos goes 0, numColumns, 2*numColumns and so on until it
        // passes the array. Every item goes into the same userList, and the rows only decide the
        // margins.
        for (int pos=(updateStartPos * numColumns); pos<visitors.length; pos = end * numColumns) {

            // bind all items in a row
            for (int i=0; i<numColumns; i++) {

                if (pos + i < visitors.length) {

                    final User user = visitors[pos + i];

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWidth, LayoutParams.WRAP_CONTENT);
                    // The first item in a row gets the container padding on its left and the last
                    // gets it on its right. The others get itemSpace on the right as the gap to
                    // the next item.
                    lp.setMargins((i == 0) ? containerPadding : 0, 0, (i == numColumns - 1) ? containerPadding : itemSpace, 0);

                    final PeopleListItemView rowView = new PeopleListItemView((Activity) context, threadhandler, imageWidth, 8);
                    rowView.bindUser(user, false);
                    rowView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // The profile opens only if billing feature 8 passes and the user id
                            // is positive.
                            if (UIUtils.checkBillingFeature(8, context, ((BaseActivity) context).getSupportFragmentManager())) {
                                if (rowView.getUser().getUserId() > 0) {
                                    UIUtils.openProfile(context, rowView.getUser().getUserId());
                                }
                            }
                        }
                    });

                    userList.addView(rowView, lp);
                }

            }

            end++;

        }

        // The time is shown relative to now at minute resolution, with WEEK_IN_MILLIS passed as
        // the transition resolution.
        time.setText(DateUtils.getRelativeDateTimeString(context, item.timestamp, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
    }
}

/*
 * A row for one news entry. It passes the entry's title, message and timestamp, plus the user and
 * acknowledgement data, to a NewsPicAndIconView, and shows a category badge beside it. The
 * overlayIcon value does double duty: it goes to the pic view as its overlay and to
 * CategoryManager as the category key.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.CategoryManager;
import at.meldalin.quatscha.entities.NewsItem;
import at.meldalin.quatscha.entities.User;

public class NewsActivityRow extends RelativeLayout {

    private NewsPicAndIconView picAndIcon;
    private ImageView categoryIcon;

    public NewsActivityRow(Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.view_newsactivity, this);

        picAndIcon = (NewsPicAndIconView) v.findViewById(R.id.newsactivity_picandicon);
        categoryIcon = (ImageView) v.findViewById(R.id.newsactivity_category);
    }

    public void bind(Context c, Handler threadHandler, NewsItem newsEntry, int viewMode, int overlayIcon, String ackNewsString, int ackProtocol, Object listItemHash, User user) {

        picAndIcon.bindWithAction(c, null, threadHandler, viewMode, 0, new String[]{newsEntry.title, newsEntry.message}, newsEntry.timestamp,
                                    user, ackNewsString, ackProtocol, null, listItemHash, overlayIcon);

        int categoryIconRes = CategoryManager.getCategoryIcon(overlayIcon);
        // A resource id of 0 means no category icon. GONE then frees the badge's space, and
        // setting visibility in both branches keeps a rebound row from showing a stale badge.
        if (categoryIconRes != 0) {
            categoryIcon.setImageResource(categoryIconRes);
            categoryIcon.setVisibility(View.VISIBLE);
        }
        else
            categoryIcon.setVisibility(View.GONE);
    }
}

/*
 * Binds a friend-related news entry into the inherited picture-and-icon layout and picks the text
 * by type. Type 1 uses the added-as-friend text, type 0 the birthday text, and any other value the
 * item's own title and message. Types 0 and 1 read the user's nickname, so user must be non-null
 * for them.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.entities.NewsItem;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.util.UIUtils;

public class NewsFriendView extends NewsPicAndIconView {

    public NewsFriendView(Context context) {
        super(context);

        adjustBoxTopMargin();
    }

    public void bindFriendNews(Context context, Handler threadhandler, NewsItem news, int type, String time, int flagId,
                               Object extra, User user) {

        if (type == 1) {

            // Which added-as-friend string is used depends on the billing check for feature 10.
            // When that check fails, the freemium variant is shown.
            bindWithAction(context, null, threadhandler, type,
                            UIUtils.checkBillingFeature(10, null, null, false) ?
                                    R.string.type_addedasfriend : R.string.type_addedasfriend_freemium,
                    new String[]{user.getNickname()}, news.timestamp, user,
                    time, flagId, null, extra,
                    0);

        } else if (type == 0) {

            bindWithAction(context, null, threadhandler, type, R.string.type_birthday,
                    new String[]{user.getNickname()}, news.timestamp, user,
                    time, flagId, null, extra,
                    0);

        } else {

            // No string resource is passed here (0). The item's title and message go in as the
            // text parameters instead of the nickname.
            bindWithAction(context, null, threadhandler, type, 0,
                    new String[]{news.title, news.message}, news.timestamp, user,
                    time, flagId, null, extra,
                    0);
        }

        bottomSeparator.setVisibility(VISIBLE);
    }
}

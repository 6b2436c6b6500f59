/*
 * Binds a news item into the inherited picture-and-icon layout, with special handling for items
 * whose protocol is 8. For those it appends a failure note unless the item's status parameter is
 * 2, sets the flag id to 0, and installs a click listener. Other items keep flag id 9 and get no
 * listener from this method.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.entities.NewsItem;
import at.meldalin.quatscha.util.UIUtils;

public class NewsFakeCheckView extends NewsPicAndIconView {

    public NewsFakeCheckView(Context context) {
        super(context);
        adjustBoxTopMargin();
    }

    public void bindNews(final Context context, Handler threadHandler, NewsItem item) {

        String answerText = context.getString(R.string.entermessage_answer);
        int flagId = 9;

        String failed = "";
        if (item.protocol == 8) {

            // The status parameter is cast to String and parsed, so a missing key or a non-numeric
            // value throws here. For example, status "2" leaves failed empty, while "1" appends
            // the failed text.
            int status = Integer.parseInt((String) item.params.get("status"));
            if (status != 2) {
                failed = context.getResources().getString(R.string.news_fakecheck_failed);
            }

            flagId = 0;
        }

        // The failure text is joined straight onto the message, so it shows as part of the second
        // text parameter rather than as its own line.
        bindWithAction(context, null,
                threadHandler,
                4,
                0,
                new String[] {item.title, item.message + failed},
                item.timestamp,
                null,
                answerText, flagId,
                null, null,
                0);

        bottomSeparator.setVisibility(VISIBLE);

        if (item.protocol == 8) {
            setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Connection types 0 and 2 open the fake check, and every other value opens
                    // profile editing.
                    if (AppConfig.connectionType != 0
                            && AppConfig.connectionType != 2) {
                        UIUtils.openEditProfile(context);
                    } else {
                        UIUtils.openFakeCheck(context);
                    }
                }
            });
        }

    }

}

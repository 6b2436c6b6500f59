/*
 * Renders a news card about one piece of user content: a 3:2 photo, up to five NewsPicAndIconView
 * rows, a read-more counter and an action button. bind uses newsItem.protocol to pick the row view
 * mode, the row text and the click targets. Comment protocols take UGCComment items and all other
 * protocols take User items. Only the first five items become rows, and the rest are summarized
 * through totalCount. Each row receives a one-element list holding the content.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.entities.NewsItem;
import at.meldalin.quatscha.entities.UGCComment;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.util.ConnectionHelper;
import at.meldalin.quatscha.util.UIUtils;

import java.util.ArrayList;

public class NewsCommentsPhotoView extends LinearLayout {

    private QuatschaImageView photo;
    private TextView readCommentsView;
    private View actionButton;
    private NewsPicAndIconView[] picAndIcons;
    private Context context;

    public NewsCommentsPhotoView(Context context, Handler threadHandler, int newsCardWidth) {
        super(context);
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.view_newscommentsphoto, this);
        setOrientation(LinearLayout.VERTICAL);

        photo = (QuatschaImageView) v.findViewById(R.id.newscommentmyphoto_qiv);
        photo.setThreadHandler(threadHandler);
        // Height is two thirds of the width, with the division done first, e.g. width 1000 gives
        // 333 * 2 = 666. The same size goes to the loader and to the layout params.
        photo.setInitialHeight((newsCardWidth / 3) * 2);
        photo.setInitialWidth(newsCardWidth);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) photo.getLayoutParams();
        lp.width = newsCardWidth;
        lp.height = (newsCardWidth / 3) * 2;
        photo.setLayoutParams(lp);

        readCommentsView = (TextView) v.findViewById(R.id.newscommentmyphoto_readcomments);
        actionButton = v.findViewById(R.id.newscommentmyphoto_actionbutton);

        // Five slots, matching the cap of 5 in bind; all start hidden until bind fills them.
        int[] picAndIconIds = new int[]{R.id.newscommentmyphoto_picandicon1, R.id.newscommentmyphoto_picandicon2, R.id.newscommentmyphoto_picandicon3, R.id.newscommentmyphoto_picandicon4, R.id.newscommentmyphoto_picandicon5};
        picAndIcons = new NewsPicAndIconView[picAndIconIds.length];
        for (int i = 0; i < picAndIcons.length; i++) {
            picAndIcons[i] = (NewsPicAndIconView) v.findViewById(picAndIconIds[i]);
            picAndIcons[i].setVisibility(View.GONE);
        }
    }

    public void bind(final ConnectionHelper connection, Handler threadHandler, final UGCContent content, NewsItem newsItem, Object[] items, int totalCount) {
        // Cleared first so the previous image does not show while the new one loads, or when
        // content is null.
        photo.setImageDrawable(null);
        if (content != null) {
            if (content.hasPreview())
                photo.setOverlay(R.drawable.play_overlay);
            else
                photo.setOverlay((Bitmap) null);
            photo.setRotateCount(content.rank);
            photo.load(content.getContentId(), content.getType(), -1, true);
            photo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIUtils.openContentWithoutComments(context, content);
                }
            });
        }

        // protocols 1 and 9 are comment news, 11 is likes, anything else favorites
        if (newsItem.protocol == 1 || newsItem.protocol == 9)
            actionButton.setVisibility(View.VISIBLE);
        else
            actionButton.setVisibility(View.GONE);

        // Row view modes: protocol 1 → 5, 9 → 6, 11 → 3, anything else → 7.
        int viewMode;
        if (newsItem.protocol == 1)
            viewMode = 5;
        else if (newsItem.protocol == 9)
            viewMode = 6;
        else if (newsItem.protocol == 11)
            viewMode = 3;
        else
            viewMode = 7;

        // E.g. 8 items fill all 5 rows, while 2 items fill rows 0 and 1 and hide rows 2 to 4.
        int actualSize = Math.min(5, items.length);
        ArrayList<UGCContent> contents = new ArrayList<UGCContent>();
        // The list holds null when content is null; the hasPreview checks below guard content for
        // that case.
        contents.add(content);

        for (int i = 0; i < picAndIcons.length; i++) {
            if (i < actualSize) {
                if (newsItem.protocol == 1 || newsItem.protocol == 9) {
                    UGCComment comment = (UGCComment) items[i];

                    User user = new User();
                    // Comment rows use the comment's own time, a User filled from the comment's
                    // getReplyCount and getType values, and a text array of the comment text and
                    // author.
                    user.setUserId(comment.getReplyCount());
                    user.setProfileImage(comment.getType());

                    picAndIcons[i].bind(context, connection, threadHandler, viewMode, 0, new String[]{comment.getText(), comment.getAuthor()}, comment.getTime(), user, contents, null, comment.getCommentId());
                    picAndIcons[i].setVisibility(View.VISIBLE);
                } else {
                    int bodyId = 0;
                    if (newsItem.protocol == 11) {
                        // Billing feature 23 chooses between the full and the freemium likes text,
                        // and content.hasPreview chooses video or photo wording. Feature 24 plays
                        // the same role for favorites below.
                        boolean isValid = UIUtils.checkBillingFeature(23, null, null, new boolean[]{false});
                        if (isValid) {
                            if (content != null && content.hasPreview())
                                bodyId = R.string.type_likesvideo;
                            else
                                bodyId = R.string.type_likesphoto;
                        }
                        else {
                            if (content != null && content.hasPreview())
                                bodyId = R.string.type_likesvideo_freemium;
                            else
                                bodyId = R.string.type_likesphoto_freemium;
                        }
                    }
                    else {
                        boolean isValid = UIUtils.checkBillingFeature(24, null, null, new boolean[]{false});
                        if (isValid) {
                            if (content != null && content.hasPreview())
                                bodyId = R.string.type_addedvideoasfavorit;
                            else
                                bodyId = R.string.type_addedphotoasfavorit;
                        }
                        else {
                            if (content != null && content.hasPreview())
                                bodyId = R.string.type_addedvideoasfavorit_freemium;
                            else
                                bodyId = R.string.type_addedphotoasfavorit_freemium;
                        }
                    }
                    // For these protocols each item must be a User; the row shows its nickname
                    // with the news item's timestamp.
                    User user = (User) items[i];
                    picAndIcons[i].bind(context, connection, threadHandler, viewMode, bodyId, new String[]{user.getNickname()}, newsItem.timestamp, user, contents, null, 0);

                    picAndIcons[i].setVisibility(View.VISIBLE);
                }

            } else {
                picAndIcons[i].setVisibility(View.GONE);
            }
        }

        // Shown only when more exist than are listed, e.g. totalCount 8 with 5 rows shown.
        // totalCount 3 with 3 items hides it.
        readCommentsView.setVisibility(actualSize < totalCount ? View.VISIBLE : View.GONE);

        int strId = 0;
        // Comment counts use the singular string only when totalCount is exactly 1, and the count
        // is also the format argument.
        if (newsItem.protocol == 1 || newsItem.protocol == 9) {
            if (totalCount == 1)
                strId = R.string.news_commentsreadS;
            else
                strId = R.string.news_commentsreadP;
        } else if (newsItem.protocol == 11)
            strId = R.string.news_totalnewlikes;
        else
            strId = R.string.news_totalnewfavorits;
        readCommentsView.setText(context.getResources().getString(strId, totalCount));

        OnClickListener commentsClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.openContentWithComments(getContext(), content, true);
            }
        };
        actionButton.setOnClickListener(commentsClickListener);

        // Comment protocols reuse the action button's listener on the counter, and likes open the
        // likes screen. Other protocols get no listener here.
        if (newsItem.protocol != 1 && newsItem.protocol != 9) {
            if (newsItem.protocol == 11)
                readCommentsView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIUtils.openContentWithLikes(getContext(), content);
                    }
                });
        } else
            readCommentsView.setOnClickListener(commentsClickListener);
    }
}

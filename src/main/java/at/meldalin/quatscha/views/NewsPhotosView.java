/*
 * Shows a news entry about uploaded media. A single item appears as one large image and several
 * appear as a list, with an optional header describing the upload. The constructor inflates the
 * layout and finds the child views. bindNewsPhotos must then be called to size the image, choose
 * which media view is visible and set the header. A null user hides the header, and a null news
 * item gives a white background, no separator and timestamp 0.
 */
package at.meldalin.quatscha.views;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.UserAlbumListCache;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.entities.NewsItem;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.entities.UGCContentList;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.util.UIUtils;

import java.util.ArrayList;

public class NewsPhotosView extends LinearLayout {

    /**
     * These child views are found once in the constructor and reused on every bind.
     */
    UGCContentListView mediaList;
    View separator;
    NewsPicAndIconView picAndIcon;
    QuatschaImageView mediaImage;

    public NewsPhotosView(final Activity activity) {
        super(activity);

        View v  = LayoutInflater.from(activity).inflate(R.layout.view_newsphotos, this);
        setOrientation(VERTICAL);

        mediaList = (UGCContentListView) v.findViewById(R.id.newsphotos_medialist);
        picAndIcon = (NewsPicAndIconView) v.findViewById(R.id.newsphotos_picandicon);
        mediaImage = (QuatschaImageView) v.findViewById(R.id.newsphotos_media);
        separator = (View) v.findViewById(R.id.newsphotos_newsseparator);

    }

    public void bindNewsPhotos(final Activity activity, Handler threadhandler, int columnWidth, User user, final ArrayList<UGCContent> contents, final int albumId, NewsItem news) {

        // missing and show are final so the click listener can read them, and they are always
        // opposites.
        final boolean missing = user == null;
        final boolean show = !missing;

        picAndIcon.setVisibility((missing) ? GONE : VISIBLE);
        mediaList.configure(threadhandler, columnWidth);
        if (news == null) {
            setBackgroundResource(R.color.white);
        }

        // The image is cleared first so a view bound earlier does not keep showing its old image
        // while the new one loads.
        mediaImage.setImageDrawable(null);

        // Height is two thirds of the width, and the division happens first. A width of 300 gives
        // 300/3*2 = 200, while 100 gives 33*2 = 66.
        mediaImage.setInitialHeight(columnWidth / 3 * 2);
        mediaImage.setInitialWidth(columnWidth);

        LayoutParams lp = (LayoutParams) mediaImage.getLayoutParams();
        lp.width = columnWidth;
        lp.height = columnWidth / 3 * 2;
        mediaImage.setLayoutParams(lp);

        separator.setVisibility((news == null) ? GONE : VISIBLE);

        mediaImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                String caption = "";
                // With no user, the caption comes from the cached album whose category id matches
                // albumId and stays empty if none matches. Otherwise the first content's caption
                // is used.
                if (missing) {

                    for (MediaItem item : UserAlbumListCache.getInstance().getList()) {
                        if (item.categoryId == albumId) {
                            caption = item.name;
                            break;
                        }

                    }

                } else {
                    caption = contents.get(0).getCaption();
                }

                UIUtils.openContentDetail(activity, new UGCContentList(contents), caption, 0);
            }
        });

        // contents must hold at least one element, because get(0) throws on an empty list.
        UGCContent item = contents.get(0);
        if (contents.size() == 1) {

            if (contents.get(0).hasPreview()) {
                mediaImage.setOverlay(R.drawable.play_overlay);
            }

            mediaImage.setThreadHandler(threadhandler);
            mediaImage.setRotateCount(item.rank);
            mediaImage.setAgeRating(item.height);
            mediaImage.load(item.getContentId(), item.getType(), -1, false);
            mediaImage.setVisibility(VISIBLE);
            mediaList.setVisibility(GONE);

            if (show) {

                int textFlag = 0;
                String[] textParams = null;
                // hasPreview selects the b or d strings, and otherwise a or c is used. A non-empty
                // summary becomes the second parameter; when there is none, the caption is used.
                if (item.hasPreview()) {
                    if (item.getSummary() != null && item.getSummary().length() > 0) {
                        textFlag = R.string.type_newphotos1b;
                        textParams = new String[]{item.getText(), item.getSummary()};
                    } else {
                        textFlag = R.string.type_newphotos1d;
                        textParams = new String[]{item.getText(), item.getCaption()};
                    }
                } else {
                    if (item.getSummary() != null && item.getSummary().length() > 0) {
                        textFlag = R.string.type_newphotos1a;
                        textParams = new String[]{item.getText(), item.getSummary()};
                    } else {
                        textFlag = R.string.type_newphotos1c;
                        textParams = new String[]{item.getText(), item.getCaption()};
                    }
                }

                picAndIcon.bind(activity, null, threadhandler, 2, textFlag, textParams, (news == null) ? 0 : news.timestamp, user, contents, null, 0);
            }

        } else {

            // Every item is scanned: hasPreview marks videos and all others mark photos. Both
            // present selects 2c, only photos selects 2a, and only videos selects 2b.
            boolean photos = false;
            boolean videos = false;
            for (UGCContent content : contents) {
                if (content.hasPreview()) {
                    videos = true;
                } else {
                    photos = true;
                }
            }

            int textFlag = (photos && videos) ? R.string.type_newphotos2c : (photos) ? R.string.type_newphotos2a : R.string.type_newphotos2b;

            // The first item's caption is handed to the list as its album id.
            mediaList.setAlbumId(item.getCaption());
            mediaList.populate(contents, 2, false, false);
            mediaImage.setVisibility(GONE);
            mediaList.setVisibility(VISIBLE);

            if (user != null) {
                // A list size of exactly 11 is shown as "10+" and any other size as its plain
                // number, so 11 gives "10+" and 12 gives "12".
                picAndIcon.bind(activity, null, threadhandler, 2, textFlag, new String[]{item.getText(), (contents.size() == 11) ? "10+" : "" + contents.size(), item.getCaption()}, (news == null) ? 0 : news.timestamp, user, contents, null, 0);
            }
        }

    }
}

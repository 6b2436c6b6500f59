/*
 * Builds an album card and fills it from a UGCAlbum. init inflates the layout, keeps the width and
 * compact flag, and configures the content list with them. setAlbum writes the title and counts,
 * picks the access icon, and hands the album's contents to that list with one preview row when
 * compact and two otherwise. The XML constructor leaves every view field unset, so such a card has
 * no working views until init binds them.
 */
package at.meldalin.quatscha.views;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.entities.UGCAlbum;

/**
 * An album card: title, access icon (own albums only), like and comment counts and a preview of
 * the album's contents. Compact cards show one preview row, others two. setAlbum(null, null,
 * false) detaches the card from its album.
 */
public class UGCAlbumView extends LinearLayout {

    private TextView titleView;
    private ImageView accessIcon;
    private TextView likesView;
    private TextView commentsView;
    private UGCContentListView contentList;
    /**
     * The width given to init, applied to the content list again on every setAlbum call.
     */
    private int maxWidth;
    private boolean compact;

    public UGCAlbumView(Activity activity, Handler handler, int maxWidth, boolean compact) {
        super(activity);
        init(activity, handler, maxWidth, compact);
    }

    public UGCAlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called once for a card inflated from XML.
     */
    public void init(Activity activity, Handler handler, int width, boolean compact) {
        setOrientation(VERTICAL);
        this.maxWidth = width;
        this.compact = compact;

        View view = LayoutInflater.from(activity).inflate(R.layout.view_ugcalbum, this);
        titleView = (TextView) view.findViewById(R.id.ugcalbum_title);
        accessIcon = (ImageView) view.findViewById(R.id.ugcalbum_accesslevel);
        likesView = (TextView) view.findViewById(R.id.ugcalbum_likes);
        commentsView = (TextView) view.findViewById(R.id.ugcalbum_comments);
        contentList = (UGCContentListView) view.findViewById(R.id.ugcalbum_contents);
        // Configured here once so the list has a handler and width even before any album is set.
        contentList.configure(handler, width);
        if (compact) {
            contentList.enableCompact();
        }
    }

    public void setAlbum(UGCAlbum album, Handler handler, boolean own) {
        // A null album only empties the list; title, counts, access icon and list visibility keep
        // whatever they showed before.
        if (album == null) {
            contentList.clear();
            return;
        }

        titleView.setText(album.title);
        likesView.setText(String.valueOf(album.likeCount));
        commentsView.setText(String.valueOf(album.commentCount));

        // the access level only matters to the owner
        if (own && (album.viewCount == 1 || album.viewCount == 3)) {
            // viewCount 1 shows the private icon and 3 the public one; any other value, or an
            // album that is not the user's own, hides the icon.
            accessIcon.setVisibility(View.VISIBLE);
            accessIcon.setImageResource(album.viewCount == 1 ? R.drawable.images_privacy_private : R.drawable.images_privacy_public);
        } else {
            accessIcon.setVisibility(View.GONE);
        }

        // Reconfigured with the handler passed to this call, which replaces the one given to init.
        contentList.configure(handler, maxWidth);
        if (album.contents != null && album.contents.size() > 0) {
            contentList.setVisibility(View.VISIBLE);
            // Rows follow the compact flag, 1 when compact and 2 otherwise, and own is passed on
            // unchanged.
            contentList.populate(album.contents, compact ? 1 : 2, false, own);
        } else {
            // Clearing before hiding drops tiles left from an earlier album when the card is
            // reused.
            contentList.clear();
            contentList.setVisibility(View.GONE);
        }
    }
}

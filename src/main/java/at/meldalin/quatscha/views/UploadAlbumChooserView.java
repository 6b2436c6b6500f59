/*
 * Shows an upload's target album as a title plus an access icon on a white background, or an
 * italic hint when no single album applies. setData and showOtherAlbumHint each set the typeface
 * and the icon visibility themselves, so they can follow each other in any order on the same view.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.entities.UGCAlbum;

public class UploadAlbumChooserView extends RelativeLayout {
    private TextView titleView;
    private ImageView accessIcon;

    public UploadAlbumChooserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public UploadAlbumChooserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UploadAlbumChooserView(Context context) {
        super(context);
        init(context);
    }

    public void showOtherAlbumHint() {
        titleView.setText(R.string.uploaddetail_diffalbum);
        titleView.setTypeface(null, Typeface.ITALIC);
        accessIcon.setVisibility(View.GONE);
    }

    /**
     * Used when the selected items lie in different albums: shows the same hint as
     * showOtherAlbumHint.
     */
    public void clearData() {
        showOtherAlbumHint();
    }

    public void setData(final UGCAlbum album) {
        titleView.setText(album.title);
        titleView.setTypeface(null, Typeface.NORMAL);
        accessIcon.setVisibility(View.VISIBLE);

        // viewCount 1 shows the private icon and 3 the public icon; any other value keeps whatever
        // icon was set before, though the icon is still made visible.
        switch (album.viewCount) {
            case 1: accessIcon.setImageResource(R.drawable.images_privacy_private); break;
            case 3: accessIcon.setImageResource(R.drawable.images_privacy_public); break;
        }
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        setBackgroundColor(getResources().getColor(R.color.white));
        View content = inflater.inflate(R.layout.view_uploadalbumchooser, this);

        titleView = (TextView)content.findViewById(R.id.album_title);
        accessIcon = (ImageView)content.findViewById(R.id.album_accesslevel);
    }

}

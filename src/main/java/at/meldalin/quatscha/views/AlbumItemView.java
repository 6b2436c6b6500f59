package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;

/**
 * A row of the album chooser: the album title and its access icon. It uses the same layout as
 * UploadAlbumChooserView.
 */
public class AlbumItemView extends RelativeLayout {
    private TextView titleView;
    private ImageView accessIcon;

    public AlbumItemView(Context context) {
        super(context);

        setBackgroundColor(getResources().getColor(R.color.white));
        View content = LayoutInflater.from(context).inflate(R.layout.view_uploadalbumchooser, this);

        titleView = (TextView) content.findViewById(R.id.album_title);
        accessIcon = (ImageView) content.findViewById(R.id.album_accesslevel);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * 1 is private and 3 public; any other level shows no icon.
     */
    public void setAccessLevel(int viewCount) {
        switch (viewCount) {
            case 1:
                accessIcon.setVisibility(View.VISIBLE);
                accessIcon.setImageResource(R.drawable.images_privacy_private);
                break;
            case 3:
                accessIcon.setVisibility(View.VISIBLE);
                accessIcon.setImageResource(R.drawable.images_privacy_public);
                break;
            default:
                accessIcon.setVisibility(View.GONE);
                break;
        }
    }
}

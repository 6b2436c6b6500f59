/*
 * A tile layout holding a preview image, a video marker and a selection highlight, with the image
 * exposed so callers can load into it. setVideo and setSelected only switch the overlays between
 * VISIBLE and GONE.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import at.meldalin.flirtchat.tr.R;

/**
 * A tile of the upload grid: the preview image, a video marker and a highlight for selected
 * items.
 */
public class UploadItemView extends FrameLayout {

    private ImageView image;
    private View videoIcon;
    private View selection;

    public UploadItemView(Context context) {
        super(context);

        View view = LayoutInflater.from(context).inflate(R.layout.view_uploaditem, this);
        image = (ImageView) view.findViewById(R.id.uploaditem_image);
        videoIcon = view.findViewById(R.id.uploaditem_video);
        selection = view.findViewById(R.id.uploaditem_selection);
    }

    public ImageView getImage() {
        return image;
    }

    public void setVideo(boolean video) {
        videoIcon.setVisibility(video ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // The super call keeps the view's own selected state, which isSelected and state drawables
        // read, in step with the visible highlight.
        selection.setVisibility(selected ? View.VISIBLE : View.GONE);
    }
}

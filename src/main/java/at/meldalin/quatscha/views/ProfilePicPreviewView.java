/*
 * Wraps a QuatschaImageView in a white RelativeLayout for profile picture previews, passing the
 * given Handler to the image and setting center-crop scaling; callers load the picture through
 * getImage.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import at.meldalin.flirtchat.tr.R;

public class ProfilePicPreviewView extends RelativeLayout {

    private QuatschaImageView image;

    public ProfilePicPreviewView(Context ctx, Handler threadHandler) {
        super(ctx);
        View view = LayoutInflater.from(ctx).inflate(R.layout.view_profilepicpreview, this);
        setBackgroundColor(getResources().getColor(R.color.white));
        image = (QuatschaImageView) view.findViewById(R.id.profilepic_img);

        // The image receives the caller's thread handler; this class keeps no other reference to
        // it.
        image.setThreadHandler(threadHandler);
        image.setImageFitType(1);
        image.setOScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public QuatschaImageView getImage() {
        return image;
    }
}

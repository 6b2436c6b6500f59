/*
 * Upload progress banner: a thumbnail of the item being uploaded, a bar scaled horizontally to the
 * percent done, and a cancel button. The button cancels all uploads when the upload service
 * instance exists. percent holds the last fraction shown, so each setPercent animates from there
 * to the new value.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.net.UploadService;
import at.meldalin.quatscha.util.ImageLoader;

public class UploadNotificationView extends RelativeLayout {
    private ImageView imageView;
    private View percentView;
    private ContentObject content;
    private float percent;

	public UploadNotificationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public UploadNotificationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

    public void setPercent(int p) {
        float fp = p/100f;

        if (percent == 0 && fp > 10) {
            percent = p;
        }

        // A start above the target is lowered to it, so falling progress (for example 0.8, then 30
        // percent) makes the bar jump to 0.3 rather than shrink.
        if (percent > fp) {
            percent = fp;
        }

        // Scales only the x axis over 500 ms; fillAfter keeps the final scale once the animation
        // ends.
        ScaleAnimation an = new ScaleAnimation(percent, p/100f, 1f, 1f);
        an.setDuration(500);
        an.setFillAfter(true);

        percentView.startAnimation(an);
        percent = p/100f;
    }

    public void showContent(ContentObject c, ImageLoader loader) {
        // The image is loaded only when the content differs by equals from the one shown. Clearing
        // content on detach makes the first call after reattaching load it again.
        if (content == null || !content.equals(c)) {
            AppLog.info("fetch image ");
            loader.display(c, imageView, getResources().getDimensionPixelSize(R.dimen.uploadview_img), false);
            content = c;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        content = null;
    }

    private void init(Context context) {
		setBackgroundColor(getResources().getColor(R.color.white_transparent));
        setPadding(0,0,0, getResources().getDimensionPixelSize(R.dimen.element_margin_half));

        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.view_uploadnotification, this);
        imageView = (ImageView)content.findViewById(R.id.un_img);
        percentView = content.findViewById(R.id.un_percent);

        content.findViewById(R.id.un_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UploadService.instance != null) {
                    UploadService.instance.cancelAll();
                }
            }
        });
	}
	
}

package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;

/**
 * One tile of a content grid row: the image, optional like and comment counters, a reply badge
 * and the selection marker used in selection mode.
 */
public class UGCContentItemView extends FrameLayout {

    private QuatschaImageView image;
    private View countsContainer;
    private TextView likesView;
    private TextView commentsView;
    private TextView detailsView;
    private View selectionView;

    public UGCContentItemView(Context context, Handler handler) {
        super(context);

        View view = LayoutInflater.from(context).inflate(R.layout.view_ugccontentitem, this);
        image = (QuatschaImageView) view.findViewById(R.id.ugcitem_image);
        image.setThreadHandler(handler);
        countsContainer = view.findViewById(R.id.ugcitem_counts);
        likesView = (TextView) view.findViewById(R.id.ugcitem_likes);
        commentsView = (TextView) view.findViewById(R.id.ugcitem_comments);
        detailsView = (TextView) view.findViewById(R.id.ugcitem_details);
        selectionView = view.findViewById(R.id.ugcitem_selection);
    }

    public QuatschaImageView getImage() {
        return image;
    }

    /**
     * Shows the reply count as a badge; 0 replies hide it. The category is not shown on the tile.
     */
    public void setDetails(int replies, int category) {
        if (replies > 0) {
            detailsView.setVisibility(View.VISIBLE);
            detailsView.setText(String.valueOf(replies));
        } else {
            detailsView.setVisibility(View.GONE);
        }
    }

    /**
     * In selection mode unselected tiles are dimmed and selected ones carry the marker.
     */
    public void setSelectionState(boolean selectMode, boolean selected) {
        selectionView.setVisibility(selectMode && selected ? View.VISIBLE : View.GONE);
        image.setAlpha(selectMode && !selected ? 0.5f : 1.0f);
    }

    /**
     * Both counts 0 hide the counters.
     */
    public void setCounts(int likes, int comments) {
        if (likes == 0 && comments == 0) {
            countsContainer.setVisibility(View.GONE);
        } else {
            countsContainer.setVisibility(View.VISIBLE);
            likesView.setText(String.valueOf(likes));
            commentsView.setText(String.valueOf(comments));
        }
    }
}

package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import at.meldalin.flirtchat.tr.R;

/**
 * List header that loads older entries: it shows its text until tapped, then a spinner until
 * finishLoading is called.
 */
public class LoadMoreView extends LinearLayout {

    private View progress;
    private View text;

    public LoadMoreView(Context context) {
        super(context);
        setOrientation(VERTICAL);

        View view = LayoutInflater.from(context).inflate(R.layout.view_loadmore, this);
        progress = view.findViewById(R.id.loadmore_progress);
        text = view.findViewById(R.id.loadmore_text);
        finishLoading();
    }

    public void startLoading() {
        progress.setVisibility(View.VISIBLE);
        text.setVisibility(View.GONE);
    }

    public void finishLoading() {
        progress.setVisibility(View.GONE);
        text.setVisibility(View.VISIBLE);
    }
}

/*
 * Shows the result of checking a user's uploads. NewsManager.parseNewsList turns the news params
 * into two lists: index 0 holds accepted content and index 1 rejected. Each nonempty list gets a
 * header with a plural count, a separator and a UGCContentListView preview that opens the content
 * detail. sep2 appears only when both sections are visible. The rejected section can also be shown
 * as a plain ListView sized to all its rows; the switch icon flips between the two forms, and bind
 * resets to the preview form.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.NewsManager;
import at.meldalin.quatscha.entities.NewsItem;
import at.meldalin.quatscha.entities.UGCContentList;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.util.adapters.UGCContentAdapter;

public class NewsContentValidationView extends LinearLayout {

    private RelativeLayout validLayout, invalidLayout;
    private View validSep, invalidSep;
    private UGCContentListView validList, invalidList;
    private TextView validText, invalidText;
    private View sep2;
    private ImageView switchIcon;
    /**
     * True while the rejected items appear as the UGCContentListView, false while the ListView is
     * shown.
     */
    private boolean showingValid = true;
    private ListView invalidListView;
    private UGCContentAdapter adapter;

    public NewsContentValidationView(Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View contentValidationView = inflater.inflate(R.layout.view_newscontentvalidation, this);
        setOrientation(LinearLayout.VERTICAL);

        validText = (TextView) contentValidationView.findViewById(R.id.newcontentvalidation_tv_valOk);
        invalidText = (TextView) contentValidationView.findViewById(R.id.newcontentvalidation_tv_valNok);

        validLayout = (RelativeLayout) contentValidationView.findViewById(R.id.newcontentvalidation_valOk);
        invalidLayout = (RelativeLayout) contentValidationView.findViewById(R.id.newcontentvalidation_valNok);
        validSep = contentValidationView.findViewById(R.id.newcontentvalidation_sep_valOk);
        invalidSep = contentValidationView.findViewById(R.id.newcontentvalidation_sep_valNok);
        validList = (UGCContentListView) contentValidationView.findViewById(R.id.newcontentvalidation_list_valOk);
        invalidList = (UGCContentListView) contentValidationView.findViewById(R.id.newcontentvalidation_list_valNok);
        sep2 = contentValidationView.findViewById(R.id.newcontentvalidation_sep2);
        switchIcon = (ImageView) contentValidationView.findViewById(R.id.newcontentvalidation_switch);
        invalidListView = (ListView) contentValidationView.findViewById(R.id.newcontentvalidation_listview_valNok);
        adapter = new UGCContentAdapter(context);
        invalidListView.setAdapter(adapter);
        switchIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap after bind hides the preview and shows the ListView, refreshing
                // the adapter; the next tap reverses it.
                if(showingValid){
                    switchIcon.setImageResource(R.drawable.ic_dashboard_black_36dp);
                    invalidListView.setVisibility(View.VISIBLE);
                    invalidList.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }else{
                    switchIcon.setImageResource(R.drawable.ic_list_black_36dp);
                    invalidListView.setVisibility(View.GONE);
                    invalidList.setVisibility(View.VISIBLE);
                }
                showingValid =! showingValid;
            }
        });
    }

    public void bind(final Context c, Handler threadHandler, int viewMode, NewsItem newsEntry) {
        final UGCContentList[] okOk = NewsManager.parseNewsList(newsEntry.params);
        // An empty list hides the header, separator and preview together.
        if (okOk[0].size() > 0) {
            validList.configure(threadHandler, viewMode);
            validList.populate(okOk[0].copyContents(), 2, false, true);
            // The size picks the plural form and is also the format argument.
            validText.setText(c.getResources().getQuantityString(R.plurals.news_validated_content_positive, okOk[0].size(), okOk[0].size()));
            validList.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIUtils.openContentDetail(c, okOk[0], c.getResources().getString(R.string.news_yourupload), 0);
                }
            });

            validLayout.setVisibility(View.VISIBLE);
            validSep.setVisibility(View.VISIBLE);
            validList.setVisibility(View.VISIBLE);
        } else {
            validLayout.setVisibility(View.GONE);
            validSep.setVisibility(View.GONE);
            validList.setVisibility(View.GONE);
        }
        // Each bind starts in the preview form, matching the ListView being hidden further down.
        showingValid=true;
        switchIcon.setImageResource(R.drawable.ic_list_black_36dp);

        if (okOk[1].size() > 0) {
            // Items go to the adapter before fitListHeight, because the height is computed from
            // the adapter count.
            adapter.setItems(okOk[1].copyContents());
            fitListHeight(invalidListView);
            invalidList.configure(threadHandler, viewMode);
            invalidList.populate(okOk[1].copyContents(), 2, false, true);
            invalidText.setText(c.getResources().getQuantityString(R.plurals.news_validated_content_negative, okOk[1].size(), okOk[1].size()));
            invalidList.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIUtils.openContentDetail(c, okOk[1], c.getResources().getString(R.string.news_yourupload), 0);
                }
            });

            invalidLayout.setVisibility(View.VISIBLE);
            invalidSep.setVisibility(View.VISIBLE);
            invalidList.setVisibility(View.VISIBLE);
            invalidListView.setVisibility(View.GONE);
        } else {
            adapter.setItems(null);
            invalidLayout.setVisibility(View.GONE);
            invalidSep.setVisibility(View.GONE);
            invalidList.setVisibility(View.GONE);
            invalidListView.setVisibility(View.GONE);
        }

        sep2.setVisibility(okOk[0].size() > 0 && okOk[1].size() > 0 ? View.VISIBLE : View.GONE);
    }

    // sizes the list to show all rows without scrolling
    private void fitListHeight(ListView listView){
        ListAdapter listAdapter = listView.getAdapter();
        // Without an adapter the list keeps its current height.
        if (listAdapter != null){
            Resources r = listView.getResources();
            int marginHalf = r.getDimensionPixelSize(R.dimen.element_margin_half);
            int totalHeight = marginHalf;

            // Each row counts as the image size plus a half margin above and below, after one
            // extra half margin at the top.
            totalHeight += ((r.getDimensionPixelSize(R.dimen.pmrow_image_size)+ marginHalf*2) * listAdapter.getCount());

            ViewGroup.LayoutParams params = listView.getLayoutParams();

            int dividerHeight = listView.getDividerHeight();
            // Dividers sit only between rows, so there are count - 1 of them; e.g. half margin 8,
            // image 48, 3 rows and divider 1 give 8 + 3 * 64 + 2 = 202 px.
            params.height = totalHeight + (dividerHeight * (listAdapter.getCount() - 1));

            listView.setLayoutParams(params);
        }
    }
}

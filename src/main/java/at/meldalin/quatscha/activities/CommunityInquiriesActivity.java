/*
 * Shows the user's community inquiries as a list, with an EnterMessageView for writing new ones
 * and a load-more header for older entries. Each start reloads the list. onResponse either
 * confirms a sent inquiry and reloads, or merges a page of inquiries into the adapter. Older pages
 * are prepended, and the list keeps the previously visible entry in place. The message view is
 * registered on the event bus between onStart and onStop and released in onDestroy.
 */
package at.meldalin.quatscha.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.common.ServerHelper;
import at.meldalin.quatscha.requests.CommunityInquiriesRequest;
import at.meldalin.quatscha.requests.ProfileUpdateRequest;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.util.adapters.CommunityInquiryAdapter;
import at.meldalin.quatscha.views.EnterMessageView;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.LoadMoreView;

import java.util.ArrayList;

public class CommunityInquiriesActivity extends BaseActivity {

    private EnterMessageView enterMessageView;
    private LoadMoreView loadMoreView;
    private CommunityInquiryAdapter adapter;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        showUpButton = true;
        contentLayoutId = R.layout.activity_showcommunityinquiries;
        super.onCreate(savedInstanceState);
        setActionBarTitleRes(R.string.communityinquiries_desc);

        enterMessageView = (EnterMessageView) findViewById(R.id.showcominq_entermessage);
        enterMessageView.bind(null, activityHelper, 4, 0);
        // The keyboard flag is cleared in the intent after use, so a later recreation with the
        // same intent does not open the keyboard again.
        if (getIntent() != null && getIntent().getBooleanExtra("a.c.openkb", false)) {
            enterMessageView.showKeyboard();
            getIntent().putExtra("a.c.openkb", false);
        }
        listView = (ListView) findViewById(R.id.comm_list);
        loadMoreView = new LoadMoreView(this);
        loadMoreView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v instanceof LoadMoreView)
                    ((LoadMoreView) v).startLoading();
                // The number of loaded inquiries is passed as the next start index, e.g. 15 loaded
                // passes 15; with none loaded it passes 0.
                loadInquiries(adapter.getInquiries() == null ? 0 : adapter.getInquiries().size());
            }
        });
        loadMoreView.setVisibility(View.GONE);
        // The header is added right away but hidden, and it only becomes visible after the first
        // list response; later responses add or remove it depending on page size.
        listView.addHeaderView(loadMoreView);
        adapter = new CommunityInquiryAdapter(this, null, handler);
        listView.setAdapter(adapter);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        if (enterMessageView != null)
            enterMessageView.registerEventBus();

        // -1 means a full reload rather than a next page, so returning to the screen refreshes
        // what is already shown.
        loadInquiries(-1);
    }

    /*
     * (non-Javadoc)
     *
     * @see at.meldalin.quatscha.activities.base.BaseActivity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (enterMessageView != null)
            enterMessageView.unregisterEventBus();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (enterMessageView != null)
            enterMessageView.release();
    }

    /*
     * (non-Javadoc)
     *
     * @see at.meldalin.quatscha.activities.base.BaseActivity#onResponse(at.meldalin.quatscha.net.ResponseEvent)
     */
    @Override
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);
        // Errors of a sent inquiry (ProfileUpdateRequest) are shown here, as that branch returns
        // early. Other errors are shown by the inquiry-list branch below.
        if (event.isError() && event.getRequest() instanceof ProfileUpdateRequest)
            UIUtils.showServerError(event);

        // new inquiry sent
        if (event.getRequest() instanceof ProfileUpdateRequest) {
            if (!event.isError()) {
                InAppNotificationView.InAppNotifier.showSuccess(R.string.showcommunityinquiries_newinquiry_success);
                loadInquiries(-1);
            }
            return;
        }

        if (!event.isError() && event.getRequest() instanceof CommunityInquiriesRequest) {
            // The adapter count before merging lets the list keep its position once older items
            // are added above.
            int lastMessagePos = adapter.getCount();

            CommunityInquiriesRequest cirequ = (CommunityInquiriesRequest) event.getRequest();
            ArrayList list = (ArrayList) event.getData();
            // A response counts as an older page only when it has a non-zero start and earlier
            // data exists; start 0 or no data yet replaces the whole list.
            if (adapter.getInquiries() != null && cirequ.getStart() != 0) {
                // add to front
                adapter.prependInquiries(list);
            } else {
                adapter.setInquiries(list);
            }
            int newMessagePos = adapter.getCount();

            if (adapter.getInquiries() != null && adapter.getInquiries().size() != 0) {
                listView.setBackgroundColor(ContextCompat.getColor(this, R.color.darkgrey));
            } else {
                listView.setBackgroundColor(ContextCompat.getColor(this, R.color.background));
            }

            // keep the previously visible entry in place
            if (lastMessagePos > 0) {
                // Selecting the number of added rows brings the formerly first row back into
                // place, e.g. 15 entries before and 25 after selects position 10.
                listView.setSelection(newMessagePos - lastMessagePos);
            }
            // show "load more" only if a full page was returned
            if (list.size() >= cirequ.getCount() && listView.getHeaderViewsCount() == 0) {
                // A page shorter than the requested count means no older entries remain, so the
                // header is removed; a full page adds it back if it is missing.
                listView.addHeaderView(loadMoreView);
            } else if (list.size() < cirequ.getCount() && listView.getHeaderViewsCount() > 0) {
                listView.removeHeaderView(loadMoreView);
            }
            // After every successful list response, the header is made visible and taken out of
            // its loading state, even right after being removed.
            loadMoreView.setVisibility(View.VISIBLE);
            loadMoreView.finishLoading();
        } else
            UIUtils.showServerError(event);
    }

    private void loadInquiries(int adaptionIndex) {
        // A reload with more than 15 entries loaded passes 0 and one more than the loaded size,
        // e.g. 20 loaded gives 0 and 21, instead of the page size 15.
        if (adaptionIndex == -1 && adapter.getInquiries() != null && adapter.getInquiries().size() > 15){
            ServerHelper.sendIdPair(0, adapter.getInquiries().size()+1, activityHelper, activityHelper.nextRequestId());
        }
        else {
            // Otherwise passes the index, clamped to 0 when negative, together with the page size
            // 15.
            ServerHelper.sendIdPair(adaptionIndex < 0 ? 0 : adaptionIndex, 15, activityHelper, activityHelper.nextRequestId());
        }
    }


}

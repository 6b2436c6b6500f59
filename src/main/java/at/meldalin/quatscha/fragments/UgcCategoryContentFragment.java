/*
 * Shows the content list of one category inside a page of the categories pager. onCreateView takes
 * the category id and title from the arguments, lets saved instance state override them, and
 * builds a CategoryContentAdapter for that id. Each onResume re-attaches the adapter and requests
 * the list. onResponse fills the adapter and restores the scroll position that onPause recorded
 * before it emptied and detached the adapter. For category -1004, a sort control requests the list
 * again in the chosen order.
 */
package at.meldalin.quatscha.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.dialogs.ListDialogFragment;
import at.meldalin.quatscha.entities.UGCContentList;
import at.meldalin.quatscha.entities.UGCContentListParameter;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.common.RequestHelper;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.UGCContentListRequest;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.util.adapters.CategoryContentAdapter;

public class UgcCategoryContentFragment extends BaseFragment {

    private ListView listView;
    private CategoryContentAdapter adapter;
    private int categoryId = -1;
    private String title = "";
    /**
     * scrollPosition and scrollOffset hold the first visible row and its top offset in pixels;
     * they are captured in onPause and applied in onResponse, so a reload returns to the same
     * place.
     */
    private int scrollPosition;
    private int scrollOffset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ugccategories, container, false);

        // getArguments is read without a null check, so the fragment must be created with
        // arguments, as the tabs adapter does.
        categoryId = getArguments().getInt("a.c.categoryid", -1);
        title = getArguments().getString("a.c.titleOfList");

        View sortView = rootView.findViewById(R.id.categorycontent_sort);
        View notificationView = rootView.findViewById(R.id.categorycontent_notification);

        // Only category -1004 offers sorting; every other id hides the control.
        if (categoryId == -1004) {
            sortView.setVisibility(View.VISIBLE);
        } else {
            sortView.setVisibility(View.GONE);
        }

        // Negative ids hide the notification view; for ids of 0 and up the layout's own visibility
        // stays.
        if (categoryId < 0) {
            notificationView.setVisibility(View.GONE);
        }

        // Reset here so a new view starts at the top; onPause later records the real position.
        scrollOffset = 0;
        scrollPosition = 0;

        // Saved values win over the arguments; a saved id of -1 or a missing name leaves the
        // argument values.
        if (savedInstanceState != null) {
            int catId = savedInstanceState.getInt("catid", -1);

            if (catId != -1) {
                categoryId = catId;
            }

            String catName = savedInstanceState.getString("catname");

            if (catName != null) {
                title = catName;
            }
        }

        // The adapter is configured with the final category id, so the saved-state override has to
        // come before this.
        adapter = new CategoryContentAdapter((BaseActivity) getActivity(), true);
        adapter.setListType(categoryId);

        listView = (ListView) rootView.findViewById(R.id.categorycontent_list);
        listView.setDividerHeight(0);
        listView.setAdapter(adapter);

        // Uses the same tag as the sort dialog shown below.
        removeFragment("sortdia");

        sortView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String[] items = new String[] {
                        getString(R.string.qzone_sortdate),
                        getString(R.string.qzone_sortviews),
                        getString(R.string.qzone_sortcomments),
                        getString(R.string.qzone_sortlikes)
                };

                new ListDialogFragment.ListDialogBuilder()
                        .setItems(items)
                        .setItemListener(new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Maps dialog rows to request sort codes: date 0, views 2,
                                // comments 3, likes 4; code 1 is never sent from here. Example:
                                // tapping the third row (which = 2) sends 3.
                                int sortOrder = 0;

                                switch (which) {
                                    case 0:
                                        sortOrder = 0;
                                        break;
                                    case 1:
                                        sortOrder = 2;
                                        break;
                                    case 2:
                                        sortOrder = 3;
                                        break;
                                    case 3:
                                        sortOrder = 4;
                                        break;
                                    default:
                                        sortOrder = 0;
                                        break;
                                }

                                // A re-sorted list starts at the top, so the stored position is
                                // cleared before the response applies it.
                                scrollOffset = scrollPosition = 0;

                                QuatschaApp.trackEvent("ugccategories", "sortmy_" + sortOrder, "", 0L);

                                UGCContentListParameter params = new UGCContentListParameter(2);
                                params.setCategoryId(categoryId);
                                params.setSortOrder(sortOrder);
                                // The result arrives through onResponse, like the regular load.
                                RequestHelper.requestContentList(params, 500, connector, connector.nextRequestId());
                            }
                        }).show(getFragmentManager(), "sortdia");
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (listView != null) {
            // onPause detaches the adapter, so it is attached again before the new request fills
            // it.
            listView.setAdapter(adapter);
        }

        loadCategoryContent();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Example: if row 12 is the first visible row and sits 40 px above the list top, this
        // stores 12 and -40, which setSelectionFromTop later restores.
        scrollPosition = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        scrollOffset = (v == null) ? 0 : v.getTop();

        if (adapter != null) {
            // The list is emptied while paused; onResume reloads it from the server.
            adapter.setContent(null, "", 0);

            listView.setAdapter(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // Read back in onCreateView under the same keys.
            outState.putInt("catid", categoryId);
            outState.putString("catname", title);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResponse(ResponseEvent responseEvent) {
        super.onResponse(responseEvent);

        // Errors from any request are shown. The list is updated only for a successful
        // content-list response, when an adapter exists and a user is logged in; that user's
        // profile type bits are passed to the adapter.
        if (responseEvent.isError()) {
            UIUtils.showServerError(responseEvent);
        }

        if (responseEvent.getRequest() instanceof UGCContentListRequest && !responseEvent.isError()
                && adapter != null && SessionManager.getInstance().getUser() != null) {
            final UGCContentList requestedData = (UGCContentList) responseEvent.getData();
            adapter.setContent(requestedData, title, SessionManager.getInstance().getUser().getProfileTypeBits());
            listView.setSelectionFromTop(scrollPosition, scrollOffset);
        }
    }

    /**
     * Called from the tabs fragment's onDestroy; any failure, such as the adapter not existing
     * yet, is ignored.
     */
    public void clearAdapter() {
        try {
            adapter.setContent(null, "", 0);
        } catch (final Exception e) {
            // Ignore
        }
    }

    private void loadCategoryContent() {
        UGCContentListParameter params = new UGCContentListParameter(2);
        params.setCategoryId(categoryId);
        // No sort order is set, so a sort chosen in the dialog is not repeated on the next resume.
        RequestHelper.requestContentList(params, 500, connector, connector.nextRequestId());

        QuatschaApp.trackEvent("ugccategories", "request" + categoryId, "", 0L);
    }
}

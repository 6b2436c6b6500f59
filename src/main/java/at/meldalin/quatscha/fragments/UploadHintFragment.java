/*
 * Shows a hint screen for the album given in the arguments: the text and the add-button label
 * depend on whether the album is locked, deleted or pending. For a pending album it also requests
 * the user's own content list on every resume and shows a short preview that the "more" view can
 * expand once. isMale, set in onCreateView, picks the subcategory for that request, so it must be
 * set before onResume. The add button finishes the activity and opens upload selection for the
 * same album.
 */
package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.RequestHelper;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.UGCAlbum;
import at.meldalin.quatscha.entities.UGCContentList;
import at.meldalin.quatscha.entities.UGCContentListParameter;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.UGCContentListRequest;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.UGCContentListView;

public class UploadHintFragment extends BaseFragment {
    /**
     * Once true, every later population shows 5 items instead of 2, including repopulation after a
     * new response.
     */
    private boolean moreLoaded;
    /**
     * Stays false when no user is available in the session.
     */
    private boolean isMale;
    private UGCAlbum album;
    private UGCContentListView contentListView;
    private UGCContentList contentList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_uploadhint, container, false);
        album = (UGCAlbum) getArguments().getSerializable("a.c.album");
        TextView tv = (TextView) v.findViewById(R.id.uploadhint_hint);
        // The first matching state wins, checked as locked, then deleted, then pending; other
        // albums keep the layout's text.
        if (album.isLocked()) {
            tv.setText(R.string.upload_hint_profilepics);
        } else if (album.isDeleted()) {
            tv.setText(R.string.upload_hint_hiddenpics);
        }else if (album.isPending()) {
            User me = SessionManager.getInstance().getUser();
            if (me != null) {
                isMale = me.getSex() == User.Sex.Male;
            }

            // For server type 4 only this local copy is flipped to choose the text; the field
            // stays unflipped, so loadContentList still uses the user's own value.
            boolean isMale = this.isMale;
            if (SessionManager.getInstance().getServerType() == 4) {
                isMale = !isMale;
            }

            if (isMale) {
                tv.setText(R.string.upload_hint_mypics_men);
            } else {
                tv.setText(R.string.upload_hint_mypics_women);
            }
        }
        final View more = v.findViewById(R.id.uploadhint_more);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expansion happens at most once, and only after a content list has arrived;
                // before that a click does nothing and the view stays visible.
                if (moreLoaded) {
                    return;
                }
                if (contentListView != null && contentList != null) {
                    contentListView.populate(contentList.copyContents(), 5, true, true);
                    moreLoaded = true;
                    more.setVisibility(View.GONE);
                }
            }
        });
        // The expand option exists only for pending albums.
        if (!album.isPending()) {
            more.setVisibility(View.GONE);
        }
        Button addBtn = (Button) v.findViewById(R.id.uploadhint_add);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is finished before upload selection is opened for the same album,
                // so this hint screen is not returned to.
                getActivity().finish();
                UIUtils.openUploadSelectPlain(getActivity(), album);
            }
        });
        if (album.isDeleted()) {
            addBtn.setText(R.string.upload_hint_addhidden);
        }
        // Checked after the deleted case, so a locked album gets the profile-picture label even if
        // it is also deleted.
        if (album.isLocked()) {
            addBtn.setText(R.string.upload_hint_addprofilepic);
        }

        contentListView = (UGCContentListView) v.findViewById(R.id.uploadhint_medialist);
        contentListView.configure(handler, UIUtils.getScreenWidth(getActivity()));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume so the preview reflects the latest uploads; non-pending albums
        // never request the list.
        if (album != null && album.isPending()) {
            loadContentList();
        }
    }

    @Override
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);
        // Errors from any request are shown, not only from the content-list request.
        if (event.isError()) {
            UIUtils.showServerError(event, new String[0]);
        }

        if (event.getRequest() instanceof UGCContentListRequest) {
            if (!event.isError() && contentListView != null) {
                contentList = (UGCContentList) event.getData();
                // The preview shows 2 items until the user expands it, then 5.
                contentListView.populate(contentList.copyContents(), moreLoaded ? 5 : 2, true, true);
            }
        }
    }

    private void loadContentList() {
        UGCContentListParameter param = new UGCContentListParameter(1);
        // The subcategory id depends on isMale, and the request is limited to the current user's
        // own content.
        param.setSubcategoryId(isMale ? -1010 : -1011);
        param.setOwnerUserId(SessionManager.getInstance().getUserId());
        RequestHelper.requestContentList(param, 100, connector, connector.nextRequestId());
    }
}

/*
 * Shows the viewed user's photo albums on the third pager page. updateContent, driven by the base
 * class events, records whether this is the own profile and calls loadAlbums to request the album
 * list. loadedUserId limits this to one request per user until onStop resets it. The answer
 * arrives in onResponse, which rebuilds the album views, toggles the empty view and reports the
 * height.
 */
package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.RequestHelper;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.UGCAlbum;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.UGCAlbumListRequest;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.UGCAlbumView;

import java.util.ArrayList;

/**
 * Fragment to display photo albums of the user
 */
public class ProfilePhotoFragment extends ProfileBaseFragment {
    /**
     * the layout that contains the album views
     */
    private LinearLayout photoList;
    /**
     * the view that shows if there are no albums
     */
    private View emptyView;
    /**
     * true if it's the own profile
     */
    private boolean own;
    /**
     * store a user id to check if we have loaded previously
     */
    private int loadedUserId;

    /**
     * Same argument layout as the other profile pages: user id, minimum height (-1 for none) and
     * pager position.
     */
    public static ProfilePhotoFragment newInstance(int userId, int minHeight, int position) {
        ProfilePhotoFragment fragment = new ProfilePhotoFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("a.c.user_id", userId);
        arguments.putInt("a.c.minheight", minHeight);
        arguments.putInt("a.c.position", position);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profilephoto, container, false);

        int minHeight = getArguments().getInt("a.c.minheight", -1);
        if (minHeight != -1) {
            view.setMinimumHeight(minHeight);
        }

        this.userId = getArguments().getInt("a.c.user_id", -1);
        this.photoList = (LinearLayout) view.findViewById(R.id.profilephoto_list);
        this.emptyView = (View) view.findViewById(R.id.profilephoto_empty);

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        // detach the albums from their views
        if (this.photoList.getChildCount() > 0) {
            for (int i = 0; i < this.photoList.getChildCount(); i++) {
                View child = this.photoList.getChildAt(i);
                if (child instanceof UGCAlbumView) {
                    ((UGCAlbumView) child).setAlbum(null, null, false);
                }
            }
        }

        this.loadedUserId = 0;
    }

    @Override
    public void onResponse(ResponseEvent response) {
        super.onResponse(response);
        // Only album-list responses are handled; an error leaves the current albums and empty view
        // as they were.
        if (response.getRequest() instanceof UGCAlbumListRequest) {
            if (!response.isError()) {
                ArrayList<UGCAlbum> albums = (ArrayList<UGCAlbum>) response.getData();

                // rebuild the album list
                this.photoList.removeAllViews();

                // A null or empty list shows the empty view with no album views.
                if (albums != null && albums.size() > 0) {
                    int maxWidth = UIUtils.getScreenWidth(getActivity());

                    boolean hasNonEmptyAlbums = false;
                    for (final UGCAlbum album : albums) {
                        // albums of other users are only shown if they have comments or likes
                        if (this.own || (album.commentCount > 0 || album.likeCount > 0)) {
                            UGCAlbumView albumView = new UGCAlbumView(getActivity(), handler, maxWidth, false);
                            albumView.setAlbum(album, handler, this.own);
                            albumView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // the own profile opens the album directly, otherwise the album state or the feature check decides
                                    boolean canClick = own || (album.isLocked() || UIUtils.checkBillingFeature(16, getActivity(), getFragmentManager()));
                                    if (canClick) {
                                        UIUtils.openAlbum(getActivity(), album, user.getUserId());
                                    }
                                }
                            });
                            hasNonEmptyAlbums = true;
                            this.photoList.addView(albumView);
                        }
                    }
                    // The height is reported once, after all album views have been added.
                    postHeight();

                    // The empty view also appears when albums exist but none passes the filter
                    // above.
                    if (hasNonEmptyAlbums) {
                        this.emptyView.setVisibility(View.GONE);
                    } else {
                        this.emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    this.emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void updateContent() {
        // own must be set before loadAlbums, because it is passed to the request and later filters
        // albums in onResponse.
        this.own = SessionManager.getInstance().getUserId() == this.user.getUserId();

        loadAlbums();
    }

    /**
     * Refresh the albums that are displayed
     */
    private void loadAlbums() {
        // only load data if the user has changed
        if (this.loadedUserId != this.userId) {
            RequestHelper.requestAlbums(this.userId, this.own, connector, connector.nextRequestId());
            // Marked as loaded when the request is sent, not when it succeeds, so an error
            // response is not retried until userId changes or onStop resets the marker.
            this.loadedUserId = this.userId;
        }
    }
}

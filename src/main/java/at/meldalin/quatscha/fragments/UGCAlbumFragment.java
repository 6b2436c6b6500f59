/*
 * Shows one album's content list and lets the album's owner manage it. onCreateView reads the
 * album and user id from the arguments, builds the adapter and wires long-press selection. Each
 * onResume requests the list, and onResponse fills the adapter, restores the scroll position saved
 * in onPause and rebuilds the options menu. Owner menu items and the contextual action mode send
 * requests whose responses either update items in place or call reloadContent, which drops the
 * cached list before loading it again. Only ContextualCallback sets and clears the actionMode
 * field, so a non-null value means a selection is in progress.
 */
package at.meldalin.quatscha.fragments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.ContentCache;
import at.meldalin.quatscha.common.RequestHelper;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.dialogs.TextDialogFragment;
import at.meldalin.quatscha.dialogs.UgcAlbumChooserDialog;
import at.meldalin.quatscha.dialogs.YesNoDialogFragment;
import at.meldalin.quatscha.entities.UGCAlbum;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.entities.UGCContentList;
import at.meldalin.quatscha.entities.UGCContentListParameter;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.ArrayStringRequest;
import at.meldalin.quatscha.requests.ContentDeleteRequest;
import at.meldalin.quatscha.requests.IntArrayAndIntRequest;
import at.meldalin.quatscha.requests.RemoveItemRequest;
import at.meldalin.quatscha.requests.SetRoomFlagRequest;
import at.meldalin.quatscha.requests.UGCContentListRequest;
import at.meldalin.quatscha.requests.UpdateUserIdsRequest;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.util.adapters.CategoryContentAdapter;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.SwitchNDView;
import at.meldalin.quatscha.views.SwitchView;

public class UGCAlbumFragment extends BaseFragment {

    /**
     * Read from the arguments. Its status is the subcategory id when loading and the id sent in
     * the delete and flag requests.
     */
    private UGCAlbum album;
    /**
     * The album owner's user id, or -1 if the argument is absent. It is compared with the session
     * user to decide ownership.
     */
    private int userId;
    private CategoryContentAdapter adapter;
    private ListView albumList;
    /**
     * Non-null only between ContextualCallback's onCreateActionMode and onDestroyActionMode. The
     * long-press handler checks it so that a second mode is not started.
     */
    private android.support.v7.view.ActionMode actionMode;
    /**
     * Assigned only for an owner on server type 3 and null otherwise, which is why onResponse
     * checks it.
     */
    private SwitchNDView switchView;
    private boolean owner;
    private View switchContainer;

    /**
     * Used as the page size in both loadContent and reloadContent, so the list removed from
     * ContentCache is built from the same values as the list requested.
     */
    private int filter;
    /**
     * Set to true by onResponse when the session user's profile image id is among the loaded
     * items, then passed on to the album manager options.
     */
    private boolean profilePicInAlbum;

    /**
     * Together with scrollPosition, saved in onPause and applied after the next content response,
     * because onPause empties and detaches the adapter.
     */
    private int scrollOffset;
    private int scrollPosition;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's options menu callbacks are not invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_ugcalbum, container, false);

        album = (UGCAlbum) getArguments().getSerializable("a.c.album");
        userId = getArguments().getInt("a.c.user_id", -1);

        // Ownership is true only when the session user id equals the argument id.
        owner = SessionManager.getInstance().getUserId() == userId;
        // Without a session user the activity is closed and the bare view is returned. albumList
        // and adapter then stay null, which is why onResume and onPause check them.
        if(SessionManager.getInstance().getUser() == null) {
            getActivity().finish();
        }
        else {

            switchContainer = view.findViewById(R.id.album_switchcontainer);

            // The switch is wired only for the owner on server type 3.
            if (owner && SessionManager.getInstance().getServerType() == 3) {
                switchView = (SwitchNDView) switchContainer.findViewById(R.id.album_switch);
                final User user = SessionManager.getInstance().getUser();
                // The initial switch position comes from the profile type bits: exactly 131072
                // gives LEFT, any other value gives RIGHT. onResponse repeats this after each
                // load.
                switchView.setStatus(user.getProfileTypeBits() == 131072 ?
                        SwitchView.Status.LEFT : SwitchView.Status.RIGHT);
                switchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the switch status when clicked and reloads the adapter with the
                        // matching value: LEFT gives 131072 and RIGHT gives 262144.
                        adapter.reload(switchView.getStatus() == SwitchView.Status.LEFT ? 131072 : 262144);
                    }
                });

                view.findViewById(R.id.album_switchinfo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InAppNotificationView.InAppNotifier.showInfo(R.string.album_modeinfo);
                    }
                });
            }

            albumList = (ListView) view.findViewById(R.id.album_list);
            albumList.setDividerHeight(0);
            // The second argument is true when the viewer is not the album's user.
            adapter = new CategoryContentAdapter((BaseActivity) getActivity(), SessionManager.getInstance().getUser().getUserId() != userId);
            // Cutoff is enabled on the adapter only when the billing check for feature 16 returns
            // false.
            if (!UIUtils.checkBillingFeature(16, getContext(), getFragmentManager(), new boolean[]{false})) {
                adapter.enableCutoff();
            }
            albumList.setAdapter(adapter);
            adapter.setAlbum(album);
            adapter.setLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    boolean b = false;

                    // Acts only for the owner and only when no action mode is running. Returning
                    // true consumes the long press, and false leaves it to the view.
                    if (actionMode == null && owner) {

                        final Object contentItem;
                        // The instanceof test also rejects null. A view without a UGCContent tag
                        // still starts the mode, but with nothing selected.
                        if (v.getTag() != null && v.getTag() instanceof UGCContent) {
                            contentItem = v.getTag();
                        } else {
                            contentItem = null;
                        }

                        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
                        activity.startSupportActionMode(new ContextualCallback());

                        // actionMode is non-null here only if
                        // ContextualCallback.onCreateActionMode has run and stored the mode.
                        if (actionMode != null) {
                            if (contentItem != null) {
                                // Selects the pressed item so that the mode opens with it
                                // selected. The title then reads, for example, "1 " followed by
                                // the count label.
                                adapter.toggleSelection((UGCContent) contentItem);
                                actionMode.setTitle(adapter.getSelectedCount() + " " + getString(R.string.pmthreads_menu_markcount));
                            }

                            actionMode.setTitle(adapter.getSelectedCount() + " " + getString(R.string.pmthreads_menu_markcount));
                        }

                        b = true;
                    }

                    return b;

                }
            });
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        UIUtils.setupBannerAd(getActivity(), "album");

        if (albumList != null) {
            // Reattaches the adapter that onPause detached. The content itself is requested again
            // on every resume.
            albumList.setAdapter(adapter);
        }
        loadContent();
    }

    @Override
    public void onPause() {

        UIUtils.removeBannerAd(getActivity());

        super.onPause();

        // Ends any selection so that it does not outlive the pause. onDestroyActionMode then
        // clears the field.
        if (actionMode != null)
            actionMode.finish();

        if (albumList != null) {
            // Saves the first visible position and the pixel top of the first child. With no child
            // the offset is 0.
            scrollPosition = albumList.getFirstVisiblePosition();
            View v = albumList.getChildAt(0);
            scrollOffset = (v == null) ? 0 : v.getTop();
        }

        if(adapter != null){
            // Empties and detaches the adapter. Items come back when the next list response
            // arrives after onResume.
            adapter.setContent(null, "", 0);
            albumList.setAdapter(null);
        }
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
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        UIUtils.updateBannerVisibility(newConfig, getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ugcalbum, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The owner group is made visible only for the owner. For anyone else this method changes
        // nothing.
        if (owner) {
            menu.setGroupVisible(R.id.menu_album_owner, true);

            // Delete and edit are hidden when there is no album or when the album has a special
            // status.
            if (album == null || album.hasSpecialStatus()) {
                menu.findItem(R.id.menu_album_delete).setVisible(false);
                menu.findItem(R.id.menu_album_edit).setVisible(false);
            }

            // Multiselect is offered only when the adapter holds content, and the menu is rebuilt
            // after each load.
            if(adapter.getContentCount() == 0) {
                menu.findItem(R.id.menu_album_multiselect).setVisible(false);
            }
            else {
                menu.findItem(R.id.menu_album_multiselect).setVisible(true);
            }

            // Shown while ownerId is above 0. Choosing the item sets ownerId to 0, so it
            // disappears on the next menu rebuild.
            if (album != null && album.ownerId > 0) {
                menu.findItem(R.id.menu_album_deleterejected).setVisible(true);
            } else {
                menu.findItem(R.id.menu_album_deleterejected).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = false;

        if (item.getItemId() == R.id.menu_album_multiselect) {
            android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
            activity.startSupportActionMode(new ContextualCallback());
            b = true;
        } else if (item.getItemId() == R.id.menu_album_addcontent) {
            UIUtils.openUploadSelect(getActivity(), album);
            b = true;
        } else if (item.getItemId() == R.id.menu_album_edit) {
            UIUtils.openAlbumManagerOptions(getActivity(), album, profilePicInAlbum);
            b = true;
        } else if (item.getItemId() == R.id.menu_album_delete) {
            new YesNoDialogFragment.YesNoDialogBuilder()
                    .setCancelable(true)
                    .setMessageRes(R.string.album_delete_message)
                    .setTitleRes(R.string.album_delete)
                    .setNegativeRes(R.string.cancel)
                    .setPositiveRes(R.string.Yes)
                    .setPositiveListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Sent only after the user confirms. A successful response closes the
                            // activity.
                            QuatschaApp.getNetworkManager().sendRequest(new RemoveItemRequest(album.status, connector, connector.nextRequestId()));
                        }
                    })
                    .show(getFragmentManager(), "deletealbum");

            b = true;
        } else if (item.getItemId() == R.id.menu_album_deleterejected) {
            // ownerId is zeroed before the request so that the menu rebuilt on the next line
            // already hides the item. A successful response reloads the list.
            album.ownerId = 0;
            getActivity().supportInvalidateOptionsMenu();
            QuatschaApp.getNetworkManager().sendRequest(new SetRoomFlagRequest(album.status, connector, connector.nextRequestId()));
            b = true;
        } else {
            b = super.onOptionsItemSelected(item);
        }


        return b;
    }

    @Override
    public void onResponse(final ResponseEvent re) {
        super.onResponse(re);

        // Errors are shown for every request type. The branches below act only on success.
        if (re.isError())
            UIUtils.showServerError(re);

        if (re.getRequest() instanceof UGCContentListRequest) {
            if (!re.isError() && adapter != null) {
                UGCContentList albums = (UGCContentList) re.getData();

                final int profileType = SessionManager.getInstance().getUser().getProfileTypeBits();

                // Replaces the adapter content with the loaded list, titled with the album's
                // title.
                adapter.setContent(albums, album.title, profileType);

                if (owner) {

                    if (switchView != null) {
                        switchView.setStatus(SessionManager.getInstance().getUser().getProfileTypeBits() == 131072 ?
                                SwitchView.Status.LEFT : SwitchView.Status.RIGHT);
                    }

                    // The switch container is shown only when the loaded list has at least one
                    // visible item.
                    if (owner && SessionManager.getInstance().getServerType() == 3) {
                        switchContainer.setVisibility(albums.countVisible() > 0 ? View.VISIBLE : View.GONE);
                    }

                    final int profilePic = SessionManager.getInstance().getUser().getProfileImage();
                    // A profile image id of 0 or below skips the scan. Otherwise the loop stops at
                    // the first item whose content id matches.
                    if(profilePic > 0){
                        for(UGCContent content: albums.copyContents()){
                            if(content.getContentId() == profilePic) {
                                profilePicInAlbum = true;
                                break;
                            }
                        }
                    }
                }

                // Rebuilds the menu so that multiselect visibility follows the new content count.
                getActivity().supportInvalidateOptionsMenu();

                // Before any pause, both values are 0, so the list starts at the top.
                albumList.setSelectionFromTop(scrollPosition, scrollOffset);
            }
        } else if (re.getRequest() instanceof RemoveItemRequest) {
            if (!re.isError()) {
                getActivity().finish();
                InAppNotificationView.InAppNotifier.showInfo(R.string.album_delete_success);
            }
        } else if (re.getRequest() instanceof IntArrayAndIntRequest) {
            if (!re.isError() && adapter != null) {
                // For each id in the request that is still in the adapter, flips published and
                // steps rank down modulo 4: 0 becomes 3, 3 becomes 2, 2 becomes 1 and 1 becomes 0.
                // Ids not found are skipped.
                for (int i : ((IntArrayAndIntRequest) re.getRequest()).values) {
                    final UGCContent item = adapter.findContentById(i);
                    if (item != null) {
                        item.published = !item.published;
                        item.rank = (item.rank + 3) % 4;
                    }
                }
                adapter.refresh();
            }
        } else if (re.getRequest() instanceof ArrayStringRequest) {
            if (!re.isError()) {
                InAppNotificationView.InAppNotifier.showInfo(R.string.album_multiselect_desc_success);
                // Writes the request's note as the summary of every listed item still present,
                // then refreshes the adapter once.
                for (int i : ((ArrayStringRequest) re.getRequest()).numbers) {
                    final UGCContent item = adapter.findContentById(i);
                    if (item != null) {
                        item.setSummary(((ArrayStringRequest) re.getRequest()).note);
                    }
                }
                adapter.refresh();
            }
        } else if (re.getRequest() instanceof UpdateUserIdsRequest) {
            // The remaining request types all reload the list on success.
            if (!re.isError()) {
                reloadContent();
            }
        } else if (re.getRequest() instanceof ContentDeleteRequest) {
            if (!re.isError()) {
                reloadContent();
            }
        } else if (re.getRequest() instanceof SetRoomFlagRequest) {
            if (!re.isError()) {
                reloadContent();
            }
        }

    }

    private void loadContent() {

        try {
            // Any exception, for example from a null album, is logged and not rethrown, so a
            // failed load leaves the list as it was.
            final UGCContentListParameter parameters = new UGCContentListParameter(1);
            parameters.setSubcategoryId(album.status);
            parameters.setOwnerUserId(userId);
            parameters.setPageSize(filter);
            RequestHelper.requestContentList(parameters, 1000, connector, connector.nextRequestId());
        } catch (Exception e) {
            AppLog.error("", e);
        }
    }

    /** Drops the cached content list and loads it again from the server. */
    private void reloadContent() {
        final UGCContentListParameter parameters = new UGCContentListParameter(1);
        parameters.setSubcategoryId(album.status);
        parameters.setOwnerUserId(userId);
        parameters.setPageSize(filter);
        // Uses the same parameter values as loadContent so that the cache entry removed is the one
        // loadContent would reuse.
        ContentCache.getInstance().removeContentList(parameters);

        loadContent();
    }


    /**
     * Ties the action mode to the fragment's actionMode field and to the adapter's selection
     * state.
     */
    private final class ContextualCallback implements android.support.v7.view.ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode actionBa, Menu menu) {

            // Stored first so that the long-press handler, which runs after the mode starts, can
            // find it.
            actionMode = actionBa;
            adapter.startSelection(actionBa);
            actionMode.setTitle(adapter.getSelectedCount() + " " + getString(R.string.pmthreads_menu_markcount));

            getActivity().getMenuInflater().inflate(R.menu.ugcalbum_contextual, menu);

            // The status bar color is set only on Lollipop and later, where
            // Window.setStatusBarColor exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getContext(), R.color.primaryDarkColor));
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode actionBa, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final android.support.v7.view.ActionMode actionBa, MenuItem menuItem) {
            final boolean b;

            // Captured once. The dialog callbacks below use this array after the mode has already
            // finished.
            final int[] selectedIds = adapter.getSelectedIds();

            // With nothing selected no action runs, and actionBa.finish() is not reached.
            if (selectedIds.length == 0) {
                b = false;
            } else {


                final String defaultText;

                String text = null;
                // With one item, the prefill is its summary, or "" if the id is not found.
                if (selectedIds.length == 1) {
                    text = "";
                    final UGCContent inst = adapter.findContentById(selectedIds[0]);
                    if (inst != null) {
                        text = inst.getSummary();
                    }
                    defaultText = text;
                } else {
                    // Prefill only if all selected items share the same description
                    for (int id : selectedIds) {
                        final UGCContent inst = adapter.findContentById(id);
                        if (inst != null) {
                            // Summaries "a" and "a" give "a", while "a" and "b" give "". Ids not
                            // found are ignored, and if none is found text stays null and becomes
                            // "".
                            if (text == null) {
                                text = inst.getSummary();
                            } else if (!text.equals(inst.getSummary())) {
                                text = "";
                                break;
                            }
                        }
                    }
                    if (text == null) {
                        text = "";
                    }
                    defaultText = text;
                }

                if (menuItem.getItemId() == R.id.menu_album_multiselect_desc) {
                    new TextDialogFragment.TextDialogBuilder()
                            .setTitleRes(R.string.album_multiselect_desc)
                            .setText(defaultText)
                            .setHintRes(R.string.album_multiselect_desc_hint)
                            .setCallback(new TextDialogFragment.TextCallback() {
                                @Override
                                public void onTextEntered(String text) {
                                    // The request is sent only when the user submits text. The
                                    // success response applies the note to the items.
                                    RequestHelper.requestTextIds(selectedIds, text, connector, connector.nextRequestId());
                                }
                            })
                            .show(getFragmentManager(), "");
                } else if (menuItem.getItemId() == R.id.menu_album_multiselect_rotate) {
                    RequestHelper.requestTypedIds(selectedIds, connector, connector.nextRequestId());
                } else if (menuItem.getItemId() == R.id.menu_album_multiselect_move) {

                    for (int id : selectedIds) {
                        // If the profile image is among the selection, the move is refused before
                        // any dialog. Returning here skips actionBa.finish().
                        if (id == SessionManager.getInstance().getUser().getProfileImage()) {
                            InAppNotificationView.InAppNotifier.showInfo(R.string.manageimage_moveprofilepic);
                            return true;
                        }
                    }

                    final UgcAlbumChooserDialog dialog = new UgcAlbumChooserDialog();
                    dialog.setAlbumListener(new UgcAlbumChooserDialog.AlbumSelectionListener() {

                        @Override
                        public void onAlbumSelected(UGCAlbum album) {

                            for (int id : selectedIds) {
                                final UGCContent item = adapter.findContentById(id);
                                if (item != null) {
                                    // If any found item has height 2 and the chosen album's status
                                    // is -2, an error is shown and nothing is sent for any item.
                                    if (item.height == 2) {
                                        int catId = album.status;
                                        if (catId == -2) {
                                            InAppNotificationView.InAppNotifier.showError(R.string.album_multiselect_movesexprofilepic_error);
                                            return;
                                        }
                                    }
                                }
                            }

                            // album here is the chosen album, not the field, so its status is the
                            // move target.
                            RequestHelper.requestIdsWithCount(selectedIds, album.status, connector, connector.nextRequestId());

                        }
                    });
                    dialog.show(getFragmentManager(), "albumchooser");
                } else if (menuItem.getItemId() == R.id.menu_album_multiselect_delete) {
                    new YesNoDialogFragment.YesNoDialogBuilder()
                            .setTitleRes(R.string.album_multiselect_delete)
                            .setMessageRes(R.string.album_multiselect_delete_message)
                            .setPositiveListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // The delete request is sent only after confirmation.
                                    RequestHelper.requestIdList(selectedIds, connector, connector.nextRequestId());

                                }
                            })
                            .show(getFragmentManager(), "");
                }

                // Runs right after a dialog is shown, before the user answers. The captured
                // selectedIds stay valid for the callbacks.
                actionBa.finish();
                b = true;
            }
            return b;
        }

        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode actionBa) {
            // Clearing the field lets the next long press start a new mode.
            adapter.endSelection();
            actionMode = null;
        }
    }

}

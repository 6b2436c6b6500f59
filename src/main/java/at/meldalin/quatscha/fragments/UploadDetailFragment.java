/*
 * Lets the user review a set of media items before upload, edit the description and album either
 * for one item or for all at once, and then hand the list to UploadService. The horizontal list's
 * click handler treats position 0 as the batch entry and later positions as the items, and
 * selectedObject records which one is being edited (null means batch mode). batchObject is a
 * stand-alone ContentObject holding the shared title and album, and the uniformity checks compare
 * every item against it. If no album arrives in the arguments, the first album from an album-list
 * request made on resume becomes the default. The upload action starts the service with the edited
 * list and finishes the activity.
 */
package at.meldalin.quatscha.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.RequestHelper;
import at.meldalin.quatscha.dialogs.TextDialogFragment;
import at.meldalin.quatscha.dialogs.UgcAlbumChooserDialog;
import at.meldalin.quatscha.dialogs.YesNoDialogFragment;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.entities.UGCAlbum;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.UploadService;
import at.meldalin.quatscha.requests.UGCAlbumListRequest;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.util.adapters.ContentObjectAdapter;
import at.meldalin.quatscha.views.HorizontalListView;
import at.meldalin.quatscha.views.UploadAlbumChooserView;

import java.util.ArrayList;

public class UploadDetailFragment extends BaseFragment {
  /**
   * Items to upload, read from the arguments; every edit made on this screen is written into these
   * objects, and this same list is sent to UploadService.
   */
  private ArrayList<ContentObject> contentObjects;
  private UGCAlbum album;
  private ContentObjectAdapter contentAdapter;
  private TextView descView;
  private UploadAlbumChooserView albumChooser;
  private View profilePicContainer;
  private View hintView;
  private CheckBox profilePicCheck;
  /**
   * Null means batch mode, where description and album edits go to every item and to batchObject;
   * otherwise it is one element of contentObjects.
   */
  private ContentObject selectedObject;
  /**
   * Holds the shared values shown in batch mode; its title and albumId are the reference values
   * that isDescriptionUniform and isAlbumUniform compare each item against.
   */
  private ContentObject batchObject;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_uploaddetail, container, false);
    contentObjects = (ArrayList<ContentObject>) getArguments().getSerializable("a.c.ucontent");
    album = (UGCAlbum) getArguments().getSerializable("a.c.album");
    HorizontalListView lv = (HorizontalListView) v.findViewById(R.id.uploaddetail_list);
    // Must exist before applyAlbum runs, because applyAlbum writes the album into it as well as
    // into the items.
    batchObject = new ContentObject();
    if (album != null) {
      applyAlbum();
    }

    // Adapter
    contentAdapter = new ContentObjectAdapter(getActivity(), UIUtils.dpToPx(96));
    lv.setAdapter(contentAdapter);

    contentAdapter.setFilter(new ContentObjectAdapter.ContentFilter() {
      @Override public boolean accept(ContentObject contentObject) {
        // Accepts the null entry while in batch mode, or the entry equal to selectedObject; the
        // notifyDataSetChanged call after each click makes the adapter apply it again.
        return (contentObject == null && selectedObject == null) || (selectedObject != null
            && selectedObject.equals(contentObject));
      }
    });
    contentAdapter.setContents(contentObjects);

    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Positions are offset by one for the batch entry, e.g. clicking position 3 selects
        // contentObjects.get(2); the profile-picture option is hidden in batch mode because it
        // applies to a single item.
        if (i == 0) {
          selectedObject = null;
          profilePicContainer.setVisibility(View.GONE);
          showDetails(batchObject, true);
        } else {
          selectedObject = contentObjects.get(i - 1);
          profilePicContainer.setVisibility(View.VISIBLE);
          showDetails(selectedObject, false);
        }
        contentAdapter.notifyDataSetChanged();
      }
    });

    descView = (TextView) v.findViewById(R.id.uploaddetail_desc);
    descView.setOnClickListener(descClickListener);

    albumChooser = (UploadAlbumChooserView) v.findViewById(R.id.uploaddetail_album);
    albumChooser.setOnClickListener(albumClickListener);

    profilePicContainer = v.findViewById(R.id.uploaddetail_asprofilepic);
    profilePicContainer.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Clears the flag on every item before setting it on the selected one, so after a click at
        // most one item carries it.
        profilePicCheck.setChecked(!profilePicCheck.isChecked());
        for (ContentObject o : contentObjects) {
          o.selected = false;
        }
        if (selectedObject != null) {
          selectedObject.selected = profilePicCheck.isChecked();
        }
      }
    });
    profilePicCheck =
        (CheckBox) v.findViewById(R.id.uploaddetail_asprofilepic_check);
    hintView = v.findViewById(R.id.uploaddetail_hint);
    // Must stay after all the view lookups above, since showDetails uses descView,
    // profilePicCheck, hintView and albumChooser.
    showDetails(batchObject, true);
    return v;
  }

  @Override public void onResume() {
    super.onResume();
    // Albums are fetched only when none came with the arguments; onResponse then takes the first
    // one returned.
    if (album == null) {
      RequestHelper.requestAlbums(SessionManager.getInstance().getUserId(), true, connector,
          connector.nextRequestId());
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    if (contentAdapter != null) {
      contentAdapter.setContents((ArrayList<ContentObject>) null);
    }
  }

  @Override public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // The menu can be prepared more than once; the lookup keeps the upload item from being added
    // twice.
    if (menu.findItem(R.id.menu_upload) == null) {
      MenuItem item = menu.add(0, R.id.menu_upload, 0, R.string.uploaddetail_upload);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      item.setActionView(R.layout.view_uploadaction);
      // The item uses a custom action view, so the click is wired to that view directly.
      item.getActionView().setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          uploadAndFinish();
        }
      });
    }
  }

  @Override public void onResponse(ResponseEvent event) {
    super.onResponse(event);
    if (event.getRequest() instanceof UGCAlbumListRequest) {
      if (!event.isError()) {
        ArrayList<UGCAlbum> data = (ArrayList<UGCAlbum>) event.getData();
        // A null or empty result leaves album unset, so the request is sent again on the next
        // onResume.
        if (data != null && data.size() > 0) {
          album = data.get(0);
          applyAlbum();
          // Redraws the details for whichever mode is active so the new default album shows up.
          if (selectedObject == null) {
            showDetails(batchObject, true);
          } else {
            showDetails(selectedObject, false);
          }
        }
      }
    }
  }

  private void applyAlbum() {
    batchObject.album = album;
    // albumId is filled from the album's status field here and in the album chooser, so
    // isAlbumUniform compares these values.
    batchObject.albumId = album.status;
    for (ContentObject o : contentObjects) {
      o.album = album;
      o.albumId = album.status;
    }
  }

  private void showDetails(ContentObject content, boolean isBatch) {
    // In batch mode with differing descriptions an italic placeholder is shown; an empty title
    // shows an italic prompt; otherwise the title appears in normal style.
    if (isBatch && !isDescriptionUniform()) {
      descView.setTypeface(null, Typeface.ITALIC);
      descView.setText(R.string.uploaddetail_diffdesc);
    } else if (TextUtils.isEmpty(content.getTitle())) {
      descView.setText(R.string.album_multiselect_desc);
      descView.setTypeface(null, Typeface.ITALIC);
    } else {
      descView.setText(content.getTitle());
      descView.setTypeface(null, Typeface.NORMAL);
    }

    profilePicCheck.setChecked(content.selected);
    // The hint is hidden first and shown again only for a locked album when the server type is 3
    // or 4.
    hintView.setVisibility(View.GONE);
    // Mixed albums in batch mode clear the chooser; when content has no album the chooser keeps
    // its previous data.
    if (isBatch && !isAlbumUniform()) {
      albumChooser.clearData();
    } else {
      if (content.album != null) {
        albumChooser.setData(content.album);
        if (content.album.isLocked()) {
          // Only a single item can get the profile-picture option; in batch mode the container
          // stays hidden as set by the click handler.
          if (!isBatch) {
            profilePicContainer.setVisibility(View.VISIBLE);
          }
          if (SessionManager.getInstance().getServerType() == 3
              || SessionManager.getInstance().getServerType() == 4) {
            hintView.setVisibility(View.VISIBLE);
          }
        } else {
          profilePicContainer.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Checks if all content objects have the same description.
   */
  private boolean isDescriptionUniform() {
    // Compares the batch title with each item's title, e.g. batch "a" with items "a" and "b" gives
    // false; an empty list gives true.
    String description = batchObject.getTitle();
    for (ContentObject o : contentObjects) {
      if (!description.equals(o.getTitle())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks if all content objects have the same album.
   */
  private boolean isAlbumUniform() {
    // Returns true for an empty list, and false as soon as one item's albumId differs from the
    // batch value.
    int albumId = batchObject.albumId;
    for (ContentObject o : contentObjects) {
      if (albumId != o.albumId) {
        return false;
      }
    }
    return true;
  }

  private void uploadAndFinish() {
    Intent uploadIntent = new Intent(getActivity(), UploadService.class);
    // The edited list travels as a parcelable extra, and the activity finishes right away so the
    // service carries out the upload without this screen.
    uploadIntent.putParcelableArrayListExtra("a.c.ucontent", contentObjects);
    getActivity().startService(uploadIntent);
    getActivity().finish();
  }

  private View.OnClickListener albumClickListener = new View.OnClickListener() {
    @Override public void onClick(View view) {
      // With one item selected or all albums equal, the chooser opens directly; otherwise the user
      // must first confirm, because the choice will overwrite every item's album.
      if (selectedObject != null || isAlbumUniform()) {
        showAlbumChooser();
      } else {
        YesNoDialogFragment.YesNoDialogBuilder builder = new YesNoDialogFragment.YesNoDialogBuilder();
        builder.setMessageRes(R.string.uploaddetail_changeallalbum);
        builder.setPositiveListener(new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialogInterface, int i) {
            showAlbumChooser();
          }
        }).show(getFragmentManager(), "");
      }
    }

    private void showAlbumChooser() {
      UgcAlbumChooserDialog ucat = new UgcAlbumChooserDialog();
      ucat.setAlbumListener(new UgcAlbumChooserDialog.AlbumSelectionListener() {
        @Override public void onAlbumSelected(final UGCAlbum album) {
          hintView.setVisibility(View.GONE);
          // A single item gets the album alone, and a locked album shows its profile-picture
          // option.
          if (selectedObject != null) {
            selectedObject.albumId = album.status;
            selectedObject.album = album;
            if (album.isLocked()) {
              profilePicContainer.setVisibility(View.VISIBLE);
              if (SessionManager.getInstance().getServerType() == 3
                  || SessionManager.getInstance().getServerType() == 4) {
                hintView.setVisibility(View.VISIBLE);
              }
            } else {
              profilePicContainer.setVisibility(View.GONE);
            }
          } else {
            // In batch mode every item and batchObject get the album, so isAlbumUniform is true
            // afterwards.
            for (ContentObject o : contentObjects) {
              o.albumId = album.status;
              o.album = album;
            }
            batchObject.albumId = album.status;
            batchObject.album = album;
            if (album.isLocked()) {
              if (SessionManager.getInstance().getServerType() == 3
                  || SessionManager.getInstance().getServerType() == 4) {
                hintView.setVisibility(View.VISIBLE);
              }
            }
          }
          albumChooser.setData(album);
        }
      });
      ucat.show(getFragmentManager(), "albumchooser");
    }
  };

  private View.OnClickListener descClickListener = new View.OnClickListener() {
    @Override public void onClick(View view) {
      final String desc;
      // Pre-fills from the selected item or from the shared title; with differing descriptions the
      // user confirms first and the dialog opens with the batch title.
      if (selectedObject != null) {
        desc = selectedObject.getTitle();
      } else if (isDescriptionUniform()) {
        desc = batchObject.getTitle();
      } else {
        YesNoDialogFragment.YesNoDialogBuilder builder = new YesNoDialogFragment.YesNoDialogBuilder();
        builder.setMessageRes(R.string.uploaddetail_changealldesc);
        builder.setPositiveListener(new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialogInterface, int i) {
            showDescriptionDialog(batchObject.getTitle());
          }
        }).show(getFragmentManager(), "");
        // Returns here so the text dialog opens only from the confirmation's positive button.
        return;
      }

      showDescriptionDialog(desc);
    }

    private void showDescriptionDialog(String preText) {
      TextDialogFragment.TextDialogBuilder builder = new TextDialogFragment.TextDialogBuilder();
      builder.setTitleRes(R.string.album_multiselect_desc).setText(preText)
          .setHintRes(R.string.album_multiselect_desc_hint)
          .setCallback(new TextDialogFragment.TextCallback() {
            @Override public void onTextEntered(String text) {
              // Text goes to the selected item only, or to every item plus batchObject, which
              // keeps isDescriptionUniform true after a batch edit.
              if (selectedObject != null) {
                selectedObject.setTitle(text);
              } else {
                for (ContentObject o : contentObjects) {
                  o.setTitle(text);
                }
                batchObject.setTitle(text);
              }
              descView.setText(text);
              descView.setTypeface(null, Typeface.NORMAL);
            }
          }).show(getFragmentManager(), "");
    }
  };
}

/*
 * Offers the ways to add media to the album from the arguments: the camera through a
 * photo-or-video list dialog, and the gallery; the Facebook button is hidden. A camera capture
 * returns through onActivityResult, where MediaPicker turns it into a ContentObject. That object
 * is passed, as a one-item list together with the album, to the upload detail screen.
 */
package at.meldalin.quatscha.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.dialogs.ListDialogFragment;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.entities.UGCAlbum;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.util.MediaPicker;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.InAppNotificationView;

import java.util.ArrayList;

public class UploadSelectFragment extends BaseFragment {
  private UGCAlbum album;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_uploadselect, container, false);
    album = (UGCAlbum) getArguments().getSerializable("a.c.album");
    // Removes any fragment still held under the tag that the camera dialog is shown with below.
    removeFragment("cameradia");
    v.findViewById(R.id.uploadselect_camera).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        String[] items =
            new String[] { getString(R.string.upload_popup_pic), getString(R.string.upload_popup_video)};
        ListDialogFragment.ListDialogBuilder d =
            new ListDialogFragment.ListDialogBuilder().setTitleRes(R.string.upload_popup_title)
                .setItems(items).setCancelable(true)
                .setItemListener(new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialogInterface, int i) {
                    // Item 0 starts a photo capture with request code 1005 and any other item
                    // starts a video capture with 1006; onActivityResult matches on these codes.
                    if (i == 0) {
                      try {
                        MediaPicker.startImageCapture(UploadSelectFragment.this, 1005);
                      } catch (Exception e) {
                        e.printStackTrace();
                      }
                    } else {
                      try {
                        MediaPicker.startVideoCapture(UploadSelectFragment.this, 1006);
                      } catch (Exception e) {
                        e.printStackTrace();
                      }
                    }
                  }
                });
        d.show(getFragmentManager(), "cameradia");
      }
    });
    v.findViewById(R.id.uploadselect_gallery).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        UIUtils.chooseGalleryForFragment(UploadSelectFragment.this, -1, 0, album);
      }
    });
    View fb = v.findViewById(R.id.uploadselect_facebook);
    // The button is hidden, so its placeholder listener cannot be reached from the screen.
    fb.setVisibility(View.GONE);
    fb.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        InAppNotificationView.InAppNotifier.showMessage("Facebook TODO");
      }
    });
    return v;
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled or failed captures are ignored.
    if (resultCode == Activity.RESULT_OK) {
      try {
        switch (requestCode) {
          case 1005:
            // Both capture cases build the object the same way through MediaPicker; only the photo
            // case logs the capture URI first.
            AppLog.info("photo uri " + MediaPicker.getCaptureUri());
            ContentObject o = MediaPicker.createContentObject(getActivity());
            addToUpload(o);
            return;
          case 1006:
            o = MediaPicker.createContentObject(getActivity());
            addToUpload(o);
            return;
        }
      } catch (Exception e) {
        AppLog.error("activityRes", e);
      }
    }
  }

  private void addToUpload(ContentObject contentObject) {
    try {
      // An object without a URI is dropped without notice, so the detail screen only ever receives
      // media that has a location.
      if (contentObject.uri != null) {
        // The state is set to 2 before the single-item list and the album are handed to the detail
        // screen.
        contentObject.state = 2;
        ArrayList<ContentObject> coList = new ArrayList<>(1);
        coList.add(contentObject);
        UIUtils.openUploadDetail(getActivity(), coList, album);
      }
    } catch (Exception ex) {
      AppLog.error("uri", ex);
    }
  }
}

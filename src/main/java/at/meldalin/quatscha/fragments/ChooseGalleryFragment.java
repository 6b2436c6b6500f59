/*
 * Browses the device's images, and videos unless pickMode is 2, grouped by the name of each file's
 * parent folder, and lets the user select items. LoadMediaTask queries MediaStore in the
 * background. buildFolderMap groups the rows by folder, and updateFolders builds or merges them
 * into folders. onPostExecute sorts the folders by name and hands them to the folder grid. Tapping
 * a folder swaps in the item grid, where taps toggle items in selectedContent. finishSelection
 * then either opens upload detail with the whole selection or passes the first item to the
 * listener. A menu entry, shown from KitKat on, opens the system picker, and its result is added
 * to the selection and finished at once.
 */
package at.meldalin.quatscha.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.entities.ContentBundle;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.entities.UGCAlbum;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.util.MediaPicker;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.util.adapters.AlbumAdapter;
import at.meldalin.quatscha.util.adapters.ContentGalleryAdapter;
import at.meldalin.quatscha.views.InAppNotificationView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ChooseGalleryFragment extends BaseFragment {
  /**
   * Receives the first selected item when pickMode is not 0.
   */
  public interface OnImageSelectedListener {
    void onImageSelected(ContentObject selection);
  }

  private GridView folderGrid;
  private AlbumAdapter folderAdapter;
  private GridView contentGrid;
  private ContentGalleryAdapter contentAdapter;

  /**
   * Folder whose items fill the item grid; item taps index into its items, and it is null while
   * the folder list is shown.
   */
  private ContentBundle selectedFolder;
  private UGCAlbum album;
  private OnImageSelectedListener listener;
  private TextView selectButton;
  private TextView countView;

  /**
   * Marks the system picker's result in onActivityResult.
   */
  private final int requestCode = 798;
  /**
   * Read from "a.c.chgtype": 0 sends the whole selection to upload detail, 1 and 2 keep a single
   * selection, and 2 also skips the video query.
   */
  private int pickMode;
  /**
   * Filled on the background thread by updateFolders and reset to null in onPreExecute, so it
   * stays null until a load has run.
   */
  private ArrayList<ContentBundle> folders;
  /**
   * Selected items in the order they were picked; contains and remove compare with equals. Leaving
   * a folder keeps the selection.
   */
  private ArrayList<ContentObject> selectedContent = new ArrayList<>();
  /**
   * Counts rebuilds in updateFolders; once it is non-zero, later calls merge unless folders was
   * reset to null.
   */
  private int loadCount = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without the options menu, the system picker entry is unavailable below KitKat.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      setHasOptionsMenu(true);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_choosegallery, container, false);
    pickMode = getArguments().getInt("a.c.chgtype", 0);
    album = (UGCAlbum) getArguments().getSerializable("a.c.album");

    folderGrid = (GridView) root.findViewById(R.id.choosegallery_folderlist);
    folderAdapter = new AlbumAdapter(getActivity(), UIUtils.getFolderGridItemWidth(getActivity()));
    folderGrid.setAdapter(folderAdapter);
    folderGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
          if (folders != null) {
            // The id indexes folders, which is the same sorted list the folder adapter was given.
            ContentBundle folder = folders.get((int) id);
            if (folder != null) {
              openFolder(folder);
            }
          }
        } catch (Exception e) {
          AppLog.error("", e);
        }
      }
    });

    contentGrid = (GridView) root.findViewById(R.id.choosegallery_contentlist);
    contentAdapter = new ContentGalleryAdapter(getActivity(), UIUtils.getChooseContentGridItemWidth(getActivity()));
    // Tells the adapter which items are in the current selection.
    contentAdapter.setFilter(new ContentGalleryAdapter.ContentFilter() {
      @Override
      public boolean accept(ContentObject content) {
        return selectedContent.contains(content);
      }
    });

    contentGrid.setAdapter(contentAdapter);
    contentGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        ContentObject content = selectedFolder.items.get((int) id);
        // Images are checked against minCacheBytes and videos against maxCacheBytes, and the
        // message shows the limit in whole megabytes; e.g. 10485760 bytes shows 10.
        if (content.isImage() && content.getSize() > AppConfig.minCacheBytes) {
          InAppNotificationView.InAppNotifier.showError(getString(R.string.upload_toobig_picture, AppConfig.minCacheBytes / 1024 / 1024));
        } else if (content.isVideo() && content.getSize() > AppConfig.maxCacheBytes) {
          InAppNotificationView.InAppNotifier.showError(getString(R.string.upload_toobig_video, AppConfig.maxCacheBytes / 1024 / 1024));
        } else {
          // A second tap on a selected item deselects it.
          if (selectedContent.contains(content)) {
            selectedContent.remove(content);
          } else {
            // Single-selection modes replace the previous pick instead of adding to it.
            if (pickMode == 1 || pickMode == 2) {
              selectedContent.clear();
            }
            selectedContent.add(content);
          }
          // The counter and select button are only visible while something is selected.
          if (selectedContent.size() > 0) {
            countView.setVisibility(View.VISIBLE);
            selectButton.setVisibility(View.VISIBLE);
            countView.setText(selectedContent.size() + "");
          } else {
            countView.setVisibility(View.GONE);
            selectButton.setVisibility(View.GONE);
          }
          contentAdapter.notifyDataSetChanged();
        }
      }
    });

    // thumbnails are only loaded while the grid scrolls slowly
    contentGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
      // Time of the last change of the first visible item; together with lastFirstVisible it gives
      // the scroll rate.
      private long lastTime = System.currentTimeMillis();
      private int lastFirstVisible = 0;

      @Override
      public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Settling always turns loading back on and redraws, so items skipped during a fast scroll
        // get their images.
        if (scrollState == SCROLL_STATE_IDLE) {
          contentAdapter.loadImages = true;
          contentAdapter.notifyDataSetChanged();
        }
      }

      @Override
      public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        long current = System.currentTimeMillis();
        float elapsed = current - lastTime;
        if (firstVisibleItem != lastFirstVisible) {
          lastFirstVisible = firstVisibleItem;
          lastTime = System.currentTimeMillis();
          // The rate is first-visible changes per second; e.g. 200 ms since the last change gives
          // 5, which is below 12 visible items, so images load; 50 ms gives 20, which stops
          // loading.
          float fps = 1f / elapsed * 1000f;
          contentAdapter.loadImages = fps < visibleItemCount;
        }
      }
    });

    selectButton = (TextView) root.findViewById(R.id.choosegallery_select);
    if (pickMode == 0) {
      selectButton.setText(R.string.choosegallery_select);
    } else {
      selectButton.setText(R.string.choosegallery_title);
    }

    selectButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finishSelection();
      }
    });
    countView = (TextView) root.findViewById(R.id.choosegallery_count);

    // From Jelly Bean on, a missing READ_EXTERNAL_STORAGE grant is requested first, and loading
    // then starts from onRequestPermissionsResult instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      if (ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
      } else {
        new LoadMediaTask().execute();
      }
    } else {
      new LoadMediaTask().execute();
    }

    return root;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Empties both adapters so they keep no folder or item lists after destruction.
    folderAdapter.setItems(null);
    contentAdapter.setContents(null);
  }

  @Override
  public void onActivityResult(int requestCodeThis, int resultCode, Intent intent) {
    if (resultCode == Activity.RESULT_OK) {
      if (requestCodeThis == requestCode) {
        try {
          // The picked item is added to whatever is already selected (in modes 1 and 2 it replaces
          // it), and the selection finishes at once; a type the app doesn't take (no uri: its
          // toast has shown) stops here.
          ContentObject o = MediaPicker.createContentObject(getContext(), intent.getData());
          // A usable result gets state 2, the same state given to gallery rows in buildFolderMap.
          if (o.uri != null) {
            o.state = 2;
            o.isCompressed = true;
            if (pickMode == 1 || pickMode == 2) {
              selectedContent.clear();
            }
            selectedContent.add(o);
            finishSelection();
            QuatschaApp.trackEvent("choosegallery", "other_selected", "", 0);
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
    super.onActivityResult(requestCodeThis, resultCode, intent);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.choosegallery, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_choosegallery_other) {
      // Opens the system chooser for openable images; the answer comes back through
      // onActivityResult under requestCode.
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("image/*");
      startActivityForResult(intent, requestCode);
      QuatschaApp.trackEvent("choosegallery", "other", "", 0);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean handleKey(int keyCode, KeyEvent event) {
    // While the item grid is showing, back returns to the folder list and consumes the key.
    if (keyCode == KeyEvent.KEYCODE_BACK && contentGrid.getVisibility() == View.VISIBLE) {
      showFolders();
      return true;
    }
    return super.handleKey(keyCode, event);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The task runs whatever the grant result was; query failures inside it are caught and logged.
    new LoadMediaTask().execute();
  }

  public boolean isContentVisible() {
    return contentGrid.getVisibility() == View.VISIBLE;
  }

  public void showFolders() {
    folderGrid.setVisibility(View.VISIBLE);
    contentGrid.setVisibility(View.GONE);
    // Clears the shown items and the open folder, but not selectedContent.
    contentAdapter.setContents((ArrayList<ContentObject>) null);
    selectedFolder = null;
    ((BaseActivity) getActivity()).setActionBarTitleRes(R.string.choosegallery_title);
  }

  public void setListener(OnImageSelectedListener selectedListener) {
    listener = selectedListener;
  }

  private void finishSelection() {
    if (pickMode == 0) {
      // Mode 0 passes the whole selection on and closes the activity. Other modes report only the
      // first item, and the selection stays as it is.
      UIUtils.openUploadDetail(getActivity(), selectedContent, album);
      getActivity().finish();
    } else {
      if (listener != null) {
        listener.onImageSelected(selectedContent.get(0));
      }
    }
  }

  private void openFolder(ContentBundle folder) {
    folderGrid.setVisibility(View.GONE);
    contentGrid.setVisibility(View.VISIBLE);
    contentAdapter.setContents(folder.items);
    selectedFolder = folder;
    ((BaseActivity) getActivity()).setActionBarTitle(folder.title);
  }

  /**
   * Groups the cursor rows by the name of each file's immediate parent directory, e.g.
   * "/x/DCIM/Camera/a.jpg" goes under "Camera". Directories with the same name in different paths
   * share one group. Rows whose path is null or has fewer than two slashes (e.g. "/a.jpg") are
   * skipped, and a null cursor gives an empty map.
   */
  private HashMap<String, ArrayList<ContentObject>> buildFolderMap(Cursor cursor, int type) {
    HashMap<String, ArrayList<ContentObject>> result = new HashMap<>();
    if (cursor != null) {
      int idIndex = -1;
      int dataIndex = -1;
      int dateIndex = -1;
      // Videos have no orientation column, so orientationIndex stays -1 for type 2.
      int orientationIndex = -1;
      int typeIndex = -1;
      int sizeIndex = -1;

      if (type == 1) {
        idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
        dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        dateIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
        orientationIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
        typeIndex = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
        sizeIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
      } else {
        idIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
        dataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
        dateIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
        typeIndex = cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);
        sizeIndex = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
      }

      while (cursor.moveToNext()) {
        String path = cursor.getString(dataIndex);
        if (path == null) {
          continue;
        }

        int lastIndexOfSlash = path.lastIndexOf("/");
        if (lastIndexOfSlash == -1) {
          continue;
        }
        int secondLastIndexOfSlash = path.lastIndexOf("/", lastIndexOfSlash - 1);
        if (secondLastIndexOfSlash == -1) {
          continue;
        }
        String folderName = path.substring(secondLastIndexOfSlash + 1, lastIndexOfSlash);
        int id = cursor.getInt(idIndex);

        // Each folder's list is created on its first item, so every list in the result has at
        // least one entry.
        ArrayList<ContentObject> content = result.get(folderName);
        if (content == null) {
          content = new ArrayList<>();
        }

        ContentObject o = new ContentObject();
        o.uploadId = id;
        o.setMediaKind(type);
        o.length = cursor.getLong(dateIndex);                     // dateIndex used for sorting
        o.state = 2;
        o.setPath(path);

        if (sizeIndex != -1) {
          o.setSize(cursor.getLong(sizeIndex));
        }
        if (type == 1) {
          if (orientationIndex != -1) {
            o.setRotationDegrees(cursor.getInt(orientationIndex));
          }
        }
        // The MIME type is read without an index check, unlike size and orientation.
        o.setMimeType(cursor.getString(typeIndex));
        content.add(o);

        result.put(folderName, content);
      }
    }
    return result;
  }

  /**
   * The first call of a load builds one bundle per folder name. Later calls, such as the video
   * pass after the image pass, add items to bundles with the same title. Merged bundles are
   * re-sorted newest first by date added and get a new cover and count. Folder names not seen
   * before are appended as new bundles. It is synchronized because it writes the shared folders
   * list from the background task.
   */
  private synchronized void updateFolders(HashMap<String, ArrayList<ContentObject>> mediaList) {
    if (loadCount == 0 || folders == null) {
      folders = new ArrayList<>();
      for (Map.Entry<String, ArrayList<ContentObject>> entry : mediaList.entrySet()) {
        ContentBundle bundle = new ContentBundle();
        bundle.totalCount = entry.getValue().size();
        bundle.title = entry.getKey();
        // New bundles take the cursor's first row as the cover, which is the highest _ID given the
        // query's ordering.
        bundle.mainContent = entry.getValue().get(0);
        bundle.items = entry.getValue();
        folders.add(bundle);
      }
      loadCount++;
    } else if (loadCount > 0) {
      for (ContentBundle existing : folders) {
        ArrayList<ContentObject> objects = mediaList.get(existing.title);
        if (objects != null) {
          existing.items.addAll(objects);
          // Sorts in descending order of date added; equal dates compare as 0.
          Collections.sort(existing.items, new Comparator() {
            @Override
            public int compare(Object o, Object o2) {
              return compareByDate((ContentObject) o, (ContentObject) o2);
            }

            public int compareByDate(ContentObject a1, ContentObject a2) {
              int ret = 0;
              if (a1.length != a2.length) {
                if (a1.length > a2.length) {
                  ret = -1;
                } else if (a1.length < a2.length) {
                  ret = 1;
                }
              }
              return ret;
            }
          });
          existing.mainContent = existing.items.get(0);
          existing.totalCount = existing.items.size();
          // Removing merged names leaves only unseen folders in mediaList for the loop below.
          mediaList.remove(existing.title);
        }
      }

      if (mediaList.size() > 0) {
        for (Map.Entry<String, ArrayList<ContentObject>> entry : mediaList.entrySet()) {
          AppLog.info("Folder " + entry.getKey() + " " + entry.getValue().size());
          ContentBundle bundle = new ContentBundle();
          bundle.totalCount = entry.getValue().size();
          bundle.title = entry.getKey();
          bundle.mainContent = entry.getValue().get(0);
          bundle.items = entry.getValue();
          folders.add(bundle);
        }
      }
    }
  }

  private class LoadMediaTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Clearing folders makes the first updateFolders call of this run rebuild the list instead
      // of merging into the previous one.
      folders = null;
    }

    @Override
    protected Void doInBackground(Void... voids) {
      return queryMedia(voids);
    }

    protected Void queryMedia(Void... params) {
      // Without an attached activity nothing is queried, and onPostExecute hands a null list to
      // the adapter.
      if (getActivity() != null) {
        ContentResolver cr = getActivity().getContentResolver();
        Cursor images = null;

        try {
          // Rows come newest _ID first, which sets the order inside each folder's list.
          images = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
              MediaStore.Images.Media._ID,
              MediaStore.Images.Media.DATA,
              MediaStore.Images.Media.DATE_ADDED,
              MediaStore.Images.Media.ORIENTATION,
              MediaStore.Images.Media.MIME_TYPE,
              MediaStore.Images.Media.SIZE}, null, null, MediaStore.Images.Media._ID + " DESC");
          HashMap<String, ArrayList<ContentObject>> imageResult = buildFolderMap(images, 1);
          updateFolders(imageResult);
        } catch (Exception ex) {
          AppLog.error("", ex);
        } finally {
          if (images != null) {
            images.close();
          }
        }

        // Mode 2 lists images only.
        if (pickMode != 2) {
          Cursor videos = null;
          try {
            videos = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.SIZE}, null, null, MediaStore.Video.Media._ID + " DESC");
            HashMap<String, ArrayList<ContentObject>> videoResult = buildFolderMap(videos, 2);
            updateFolders(videoResult);
          } catch (Exception ex) {
            AppLog.error("", ex);
          } finally {
            if (videos != null) {
              videos.close();
            }
          }
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      if (folders != null) {
        // Folder titles compare with String.compareTo, so uppercase titles sort before lowercase
        // ones, e.g. "Camera" before "album".
        Collections.sort(folders, new Comparator<ContentBundle>() {
          @Override
          public int compare(ContentBundle f1, ContentBundle f2) {
            return compareByName(f1, f2);
          }

          public int compareByName(ContentBundle f1, ContentBundle f2) {
            return f1.title.compareTo(f2.title);
          }
        });
      }
      // Runs on the UI thread after both queries, and may pass null when nothing was loaded.
      folderAdapter.setItems(folders);
    }
  }
}

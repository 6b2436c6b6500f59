/*
 * Lets the user pick one of their own uploaded content items from a grid, narrowed by an album
 * chosen in the action bar's list navigation. The view starts with a spinner holding only the
 * "all" entry. onResume asks for the user's albums and the content list through the connector, and
 * onResponse handles both answers: albums rebuild the spinner, content fills the grid. Choosing a
 * spinner entry sets albumId and reloads the list. Tapping a grid item hands it to the registered
 * listener. albumId is kept across recreation under the "aid" key.
 */
package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.RequestHelper;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.UGCAlbum;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.entities.UGCContentList;
import at.meldalin.quatscha.entities.UGCContentListParameter;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.UGCAlbumListRequest;
import at.meldalin.quatscha.requests.UGCContentListRequest;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.util.adapters.ContentGridAdapter;

import java.util.ArrayList;

public class ChooseContentFragment extends BaseFragment {
  public interface OnContentSelectedListener {
    void onContentSelected(UGCContent selection);
  }

  /**
   * Holds the content list shown in the grid; the grid shows emptyView while it has no items.
   */
  private ContentGridAdapter albumAdapter;
  private View emptyView;
  /**
   * Subcategory id sent with every content-list request; 0 means not yet chosen and is replaced by
   * -1005, the same value the "all" spinner entry sets.
   */
  private int albumId = 0;

  private OnContentSelectedListener listener;
  /**
   * Albums in spinner order, so spinner entry i maps to albums.get(i - 1); stays null until the
   * first non-empty album response.
   */
  private ArrayList<UGCAlbum> albums;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_chooseugccontent, container, false);

    ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    bar.setDisplayShowTitleEnabled(false);
    String[] dynamicArraySpinner = new String[] {
        getResources().getString(R.string.choosecontent_all)};
    ArrayAdapter<String> spinneradapter = new ArrayAdapter<String>(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext(), android.R.layout.simple_spinner_dropdown_item, dynamicArraySpinner);
    // Only the "all" entry exists until the album list arrives and onResponse installs a fuller
    // adapter.
    bar.setListNavigationCallbacks(spinneradapter, navListener);

    // A default of -1 marks a missing key, so an absent value keeps the current albumId.
    if (savedInstanceState != null) {
      int id = savedInstanceState.getInt("aid", -1);
      if (id != -1) {
        albumId = id;
      }
    }

    albumAdapter = new ContentGridAdapter(getActivity(), UIUtils.getContentGridItemWidth(getActivity()));
    GridView grid = (GridView) root.findViewById(R.id.chooseugccontent_list);
    grid.setAdapter(albumAdapter);
    emptyView = root.findViewById(R.id.chooseugccontent_empty);
    TextView emptyText = (TextView) emptyView.findViewById(R.id.emptylist_text);
    // The text starts as a loading message and only changes once a content response comes back
    // empty.
    emptyText.setText(R.string.album_loading);
    emptyView.findViewById(R.id.emptylist_click).setVisibility(View.GONE);
    grid.setEmptyView(emptyView);
    albumAdapter.notifyDataSetChanged();

    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (albumAdapter != null) {
          // The item id is used as the lookup key into the adapter; a null result or a missing
          // listener ignores the tap.
          UGCContent content = albumAdapter.getContent((int) id);
          if (content != null && listener != null) {
            listener.onContentSelected(content);
          }
        }
      }
    });

    // Applies the "all" id only when neither saved state nor an earlier choice set albumId.
    if (albumId == 0) {
      albumId = -1005;
    }
    return root;
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    // A restored album reloads its list right away; onResume then requests it again.
    if (savedInstanceState != null) {
      int id = savedInstanceState.getInt("aid", -1);
      if (id != -1) {
        albumId = id;
        loadContentList();
      }
    }
    super.onViewStateRestored(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Each resume refreshes both the album list and the content list; the answers arrive in
    // onResponse.
    RequestHelper.requestAlbums(SessionManager.getInstance().getUserId(), true, connector, connector.nextRequestId());
    loadContentList();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    if (outState != null) {
      outState.putInt("aid", albumId);
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (albumAdapter != null) {
      // Drops the adapter's list so it holds no content after the fragment is gone.
      albumAdapter.setContentList(null);
    }
  }

  @Override
  public void onResponse(ResponseEvent responseEvent) {
    super.onResponse(responseEvent);
    // Errors of any request type show a message, and both branches below then skip their update.
    if (responseEvent.isError()) {
      UIUtils.showServerError(responseEvent);
    }
    if (responseEvent.getRequest() instanceof UGCAlbumListRequest) {
      if (!responseEvent.isError()) {
        ArrayList<UGCAlbum> results = (ArrayList<UGCAlbum>) responseEvent.getData();
        if (results != null && results.size() > 0) {
          albums = new ArrayList<>();
          for (UGCAlbum album : results) {
            // Only albums with at least one comment or like are listed. An empty response leaves
            // the previous navigation entries, and the albums they map to, in place.
            if (album.commentCount > 0 || album.likeCount > 0) {
              albums.add(album);
            }
          }
          ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
          bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
          bar.setDisplayShowTitleEnabled(false);
          // Entry 0 is "all", followed by one entry per kept album; for example, 3 kept albums
          // give 4 entries, with entry 2 showing the second album's title.
          String[] dynamicArraySpinner = new String[albums.size() + 1];
          dynamicArraySpinner[0] = getResources().getString(R.string.choosecontent_all);
          int i = 1;
          for (UGCAlbum album : albums) {
            dynamicArraySpinner[i] = album.title;
            i++;
          }
          ArrayAdapter<String> spinneradapter = new ArrayAdapter<String>(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext(), android.R.layout.simple_spinner_dropdown_item, dynamicArraySpinner);
          bar.setListNavigationCallbacks(spinneradapter, navListener);
        }
      }
    } else if (responseEvent.getRequest() instanceof UGCContentListRequest) {
      if (!responseEvent.isError()) {
        if (albumAdapter != null) {
          albumAdapter.setContentList((UGCContentList) responseEvent.getData());
          // An empty result turns the placeholder into an "album empty" message, with a visible
          // click target that opens upload selection.
          if (albumAdapter.isEmpty()) {
            TextView emptyText = (TextView) emptyView.findViewById(R.id.emptylist_text);
            emptyText.setText(R.string.album_empty);
            View emptyClick = emptyView.findViewById(R.id.emptylist_click);
            emptyClick.setVisibility(View.VISIBLE);
            emptyClick.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                UIUtils.openUploadSelect(getActivity(), null);
              }
            });
          }
        }
      }
    }
  }

  public void setListener(OnContentSelectedListener selectedListener) {
    listener = selectedListener;
  }

  private ActionBar.OnNavigationListener navListener = new ActionBar.OnNavigationListener() {
    @Override
    public boolean onNavigationItemSelected(int i, long l) {
      // The "all" entry, or a tap before any albums arrived, selects -1005; otherwise the album's
      // status field becomes the id, e.g. i = 2 uses albums.get(1).status.
      if (i == 0 || albums == null) {
        albumId = -1005;
      } else {
        albumId = albums.get(i - 1).status;
      }
      loadContentList();
      return true;
    }
  };

  private void loadContentList() {
    // Asks for the current user's own content in the chosen subcategory, in ascending order; the
    // reply is handled in onResponse.
    UGCContentListParameter parameter = new UGCContentListParameter(1);
    parameter.setSubcategoryId(albumId);
    parameter.setOwnerUserId(SessionManager.getInstance().getUserId());
    parameter.setAscending(true);
    RequestHelper.requestContentList(parameter, 1000, connector, connector.nextRequestId());
  }
}

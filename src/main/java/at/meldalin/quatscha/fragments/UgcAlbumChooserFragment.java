/*
 * Lists the current user's albums and reports a choice to two optional callbacks. The album list
 * is requested on every resume through the inherited connector, and the reply arrives in
 * onResponse, which fills the adapter. Tapping an album notifies the chooser listener and then the
 * selection listener with that album; cancel notifies only the chooser listener. The add button
 * opens the album manager, and because loading repeats on resume, new albums appear on return.
 */
package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.dialogs.UgcAlbumChooserDialog;
import at.meldalin.quatscha.entities.UGCAlbum;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.common.RequestHelper;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.UGCAlbumListRequest;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.util.adapters.AlbumAdapter2;

import java.util.ArrayList;

public class UgcAlbumChooserFragment extends BaseFragment {

    // control
    private AlbumAdapter2 albumAdapter;

    // callbacks
    private AlbumChooserListener chooserListener;
    /**
     * Receives the tapped album itself, unlike chooserListener, which is told only that the
     * chooser is done.
     */
    private UgcAlbumChooserDialog.AlbumSelectionListener albumSelectedListener;

    public UgcAlbumChooserFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ugcalbumchooser, container, false);

        view.findViewById(R.id.achooser_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.openAlbumManager(getActivity());
            }
        });
        view.findViewById(R.id.albumchooser_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reports completion without any album, so no selection callback fires.
                if (chooserListener != null) {
                    chooserListener.onAlbumChosen();
                }
            }
        });

        albumAdapter = new AlbumAdapter2(getActivity());
        ListView listView = (ListView) view.findViewById(R.id.achooser_list);
        listView.setAdapter(albumAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // notify listener
                UGCAlbum album = albumAdapter.getAlbum(position);
                if (chooserListener != null) {
                    chooserListener.onAlbumChosen();
                }
                if (albumSelectedListener != null) {
                    albumSelectedListener.onAlbumSelected(album);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // load
        loadAlbums();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResponse(final ResponseEvent responseEvent) {
        super.onResponse(responseEvent);

        if (responseEvent.isError()) {
            // Any failed request shows a server error, not only the album list request.
            UIUtils.showServerError(responseEvent, new String[0]);
        }

        if (responseEvent.getRequest() instanceof UGCAlbumListRequest) {
            if (!responseEvent.isError()) {
                // Successful album list responses replace the adapter contents; the data is cast
                // unchecked to an album list.
                albumAdapter.setAlbums((ArrayList<UGCAlbum>) responseEvent.getData());
            }
        }
    }

    /**
     * Listener interface
     */
    public interface AlbumChooserListener {
        /**
         * Called when the chooser should close, both after a selection and on cancel.
         */
        public void onAlbumChosen();
    }

    // setter
    public void setChooserListener(AlbumChooserListener chooserListener) {
        this.chooserListener = chooserListener;
    }

    public void setAlbumSelectedListener(UgcAlbumChooserDialog.AlbumSelectionListener selectionListener) {
        this.albumSelectedListener = selectionListener;
    }

    // load albums
    private void loadAlbums() {
        // Requests the albums of the current session user with a fresh id from the inherited
        // connector, whose reply is handled in onResponse.
        RequestHelper.requestAlbums(SessionManager.getInstance().getUserId(), true, connector, connector.nextRequestId());
    }
}

/*
 * Hosts a UgcAlbumChooserFragment as a child inside a title-less dialog. onCreateView reuses or
 * creates the chooser, makes it dismiss this dialog once an album is chosen, and passes on the
 * AlbumSelectionListener stored by setAlbumListener. The listener is handed over only in
 * onCreateView, so setAlbumListener has to be called before the view is created for the chooser to
 * receive it.
 */
package at.meldalin.quatscha.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.entities.UGCAlbum;
import at.meldalin.quatscha.fragments.UgcAlbumChooserFragment;

/**
 * Dialog hosting the UGC album chooser
 */
public class UgcAlbumChooserDialog extends DialogFragment {

    /**
     * Null until setAlbumListener is called. It is a plain field, and nothing here writes it to
     * the saved state bundle.
     */
    private AlbumSelectionListener listener;

    public UgcAlbumChooserDialog() {
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragmentdialog_ugcalbumchooser, container);

        // A chooser fragment restored by the child fragment manager is reused, otherwise a new one is created.
        UgcAlbumChooserFragment existing = (UgcAlbumChooserFragment) getChildFragmentManager().findFragmentById(R.id.notificationfragment_container);
        // Reusing the chooser the child fragment manager already holds keeps the container from
        // getting a second chooser after recreation.
        UgcAlbumChooserFragment fragment = existing != null ? existing : new UgcAlbumChooserFragment();
        // The callback is set on a reused chooser as well, so that it always points at this dialog
        // instance.
        fragment.setChooserListener(new UgcAlbumChooserFragment.AlbumChooserListener() {
            @Override
            public void onAlbumChosen() {
                try {
                    // Any exception from dismiss is swallowed.
                    dismiss();
                } catch (Exception e) {
                    // do nothing
                }
            }
        });

        // If no listener was set, null is passed along.
        fragment.setAlbumSelectedListener(listener);

        // Only a newly created chooser is added; the restored one is already attached to the
        // container.
        if (existing == null) {
            getChildFragmentManager().beginTransaction().add(R.id.notificationfragment_container, fragment).commit();
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    public void setAlbumListener(AlbumSelectionListener l) {
        this.listener = l;
    }


    /**
     * Callback for the selected album
     */
    public interface AlbumSelectionListener {
        /**
         * Called with the chosen album by the hosted chooser, which receives this listener through
         * setAlbumSelectedListener.
         */
        void onAlbumSelected(UGCAlbum mAlbum);
    }
}

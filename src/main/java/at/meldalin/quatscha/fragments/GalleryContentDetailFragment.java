/*
 * Displays one gallery content item, taken from the parcelable "a.c.content" argument, in a single
 * ImageView. It uses an ImageLoader owned by this fragment, whose cache is cleared and which is
 * dropped in onDestroy.
 */
package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.util.ImageLoader;

public class GalleryContentDetailFragment extends BaseFragment {

    /**
     * Each fragment instance owns its loader. It is nulled in onDestroy, so it must not be used
     * after that.
     */
    private ImageLoader imageLoader = new ImageLoader();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup content, Bundle savedState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_choosegallerycontentdetail, content, false);
        ImageView imgView = (ImageView) root.findViewById(R.id.choosecontentdetail_pic);

        ContentObject contentObj = getArguments().getParcelable("a.c.content");
        // If the argument is absent, the image view stays empty.
        if (contentObj != null) {
            imageLoader.display(contentObj, imgView, 0, false);
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Failures while clearing the cache are ignored, so teardown always completes.
            imageLoader.clearCache();
        } catch (Exception ex) {
            // Ignore
        }
        imageLoader = null;

    }
}

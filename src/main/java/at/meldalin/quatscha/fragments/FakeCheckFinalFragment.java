/*
 * Shows the chosen fake-check picture next to the signed-in user's nickname, age and sex, and
 * hands that picture to UploadService when the upload button is tapped. The ContentObject arrives
 * in the fragment arguments. onCreateView reads it once, and the click listener captures that same
 * instance, so the previewed object is the one that is sent. The fragment owns its image loader
 * and releases it in onDestroy.
 */
package at.meldalin.quatscha.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.UploadService;
import at.meldalin.quatscha.util.ImageLoader;
import at.meldalin.quatscha.util.UIUtils;

import java.util.ArrayList;

public class FakeCheckFinalFragment extends BaseFragment {



    private ImageLoader imageLoader = new ImageLoader();



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_fakecheckfinal, container, false);

        // The fragment must be created with arguments holding the content under "a.c.content".
        // Without arguments or without that key, the calls below fail on null.
        final ContentObject content = getArguments().getParcelable("a.c.content");
        if (content.isImage()) {
            ImageView imageView = (ImageView) v.findViewById(R.id.fakecheck_preview);
            // The flag is set on the same instance that the upload button later puts into the
            // intent.
            content.isCompressed = true;
            imageLoader.display(content, imageView,0, false);
        }

        ((TextView)v.findViewById(R.id.fakecheck_super)).setText("" + String.format(getString(R.string.editprofile_fakecheck_ongoing1), "" + AppConfig.installerStore));

        User user = SessionManager.getInstance().getUser();
        // With no session user, the user is logged out and the activity finished. The view is
        // returned without user info and without a listener on the upload button.
        if (user == null) {
            UIUtils.logout(getActivity(),true);
            getActivity().finish();
            return v;
        }

        ((TextView)v.findViewById(R.id.fakecheck_userinfo1)).setText(user.getNickname());
        ((TextView)v.findViewById(R.id.fakecheck_userinfo2)).setText("" + String.format(getString(R.string.editprofile_fakecheck_years), user.getAge() +  "") + ", " + user.getSexLongName());



        v.findViewById(R.id.fakecheck_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UploadService.class);
                // putParcelableArrayListExtra takes an ArrayList, so the single item is wrapped in
                // a list sized for exactly one element.
                ArrayList<ContentObject> objs = new ArrayList<>(1);
                objs.add(content);
                intent.putParcelableArrayListExtra("a.c.ucontent", objs);
                getActivity().startService(intent);
                // The service is started before the activity finishes, so the upload is not tied
                // to this screen's lifetime.
                getActivity().finish();
                AppConfig.connectionType = 2;
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Errors from clearing the cache are swallowed so that destruction always completes. The
        // loader is then dropped so nothing can use it afterwards.
        try {
            imageLoader.clearCache();
        } catch (Exception ex) {}
        imageLoader = null;
    }
}

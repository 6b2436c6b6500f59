/*
 * Plays a user-uploaded video full screen. onStart takes the content either from a retained
 * previous instance or from the "a.c.content" extra and shows a cancelable progress dialog. When
 * no video Uri is known yet, it asks ChatCommands.loadUgcContent for one, and the callback stores
 * the Uri and starts playback. The dialog closes when the player is prepared, on a load or
 * playback error, or on stop, and cancelling it ends the activity.
 */
package at.meldalin.quatscha.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.util.UIUtils;

public class ShowVideoActivity extends BaseActivity {
    private UGCContent content;
    private VideoView videoView;
    /**
     * Null until the load callback delivers it; carried over to a recreated instance so the link
     * is not loaded a second time.
     */
    private Uri videoUri;
    private ProgressDialog progressDialog;

    /**
     * On success the event data is taken as the Uri, and startPlayback is posted through handler
     * rather than run inside the callback. On error the dialog closes and a server error is shown,
     * while the activity stays open.
     */
    ResponseListener loadCallback = new ResponseListener() {
        @Override
        public void onResponse(ResponseEvent event) {
            if(!event.isError()) {
                videoUri = (Uri)event.getData();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startPlayback();
                    }
                });

            } else {
                AppLog.warn("Failed to load video link");
                dismissProgress();
                UIUtils.showServerError(event);
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            AppLog.warn("Cannot play video " + content + "; what: " + what + "; extra: " + extra);
            dismissProgress();
            return false;
        }
    };

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            dismissProgress();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        hasHomeButton = true;
        keepsToolbar = true;
        fullscreen = true;
        contentLayoutId = R.layout.activity_showprofilevideo;
        super.onCreate(savedInstanceState);
        setActionBarTitleRes(R.string.system_video);

        videoView = (VideoView)findViewById(R.id.vvVid);
    }

    @Override
    public void onStart() {
        super.onStart();

        // After a configuration change the previous instance, handed over by
        // onRetainCustomNonConfigurationInstance, supplies content and Uri; otherwise the Uri
        // starts null so a fresh load is made.
        if(getLastCustomNonConfigurationInstance() != null) {
            ShowVideoActivity lastInstance = (ShowVideoActivity)getLastCustomNonConfigurationInstance();
            this.content = lastInstance.content;
            this.videoUri = lastInstance.videoUri;
        } else {
            this.content = (UGCContent)getIntent().getExtras().getSerializable("a.c.content");
            this.videoUri = null;
        }

        // Without content there is nothing to play, so the activity closes.
        if(this.content == null) {
            finish();
            return;
        }

        if(!TextUtils.isEmpty(this.content.getText())) {
            setActionBarTitle(getString(R.string.qz_detail_top_uploader_vid, this.content.getText()));
        }

        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnErrorListener(errorListener);

        // A new dialog is shown on every onStart, since onStop dismisses the old one.
        progressDialog = ProgressDialog.show(this, "", getText(R.string.showvideo_dlg_prog_load));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        if(this.videoUri == null) {
            boolean isTablet = getResources().getBoolean(R.bool.istablet);
            // The screen width, height and tablet flag are sent along with the content in the link
            // request.
            ChatCommands.loadUgcContent(this.content, loadCallback, null, UIUtils.getScreenWidth(this), UIUtils.getScreenHeight(this), isTablet);
        } else {
            startPlayback();
        }
    }

    @Override
    public void onStop() {
        dismissProgress();
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands this whole instance to the next one, which reads only content and videoUri from it
        // in onStart.
        return this;
    }

    private void startPlayback() {
        // Does nothing while no Uri is known; setup errors are logged and leave the view without
        // playback.
        if(this.videoUri != null) {
            try {
                MediaController mediaController = new MediaController(this);
                mediaController.setAnchorView(videoView);
                videoView.setMediaController(mediaController);

                videoView.setVideoURI(this.videoUri);
                videoView.start();
            } catch(Exception err) {
                AppLog.error("startvid", err);
            }
        }
    }

    private void dismissProgress() {
        // Nulling the field makes repeated calls from the listeners and onStop harmless.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}

/*
 * Rotating banner that shows one user teaser at a time, with avatar, nickname and a status whose
 * markup and emoticons are rendered. It cycles through the list every four seconds. setTeasers
 * resets to the first entry, cancels any pending rotation, and either shows the view and schedules
 * message 1 or hides it. Message 1 starts a fade-out, and when that ends the listener moves to the
 * next index, shows it, fades in and schedules message 1 again. The handler and the listener thus
 * drive one loop between them.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.SimpleUserInfo;
import at.meldalin.quatscha.util.MarkupParser;
import at.meldalin.quatscha.util.UIUtils;

import java.util.ArrayList;

public class ChatMessageTeaserView extends RelativeLayout {

    private TextView nicknameView;

    private TextView messageView;

    private QuatschaImageView imageView;

    /**
     * Initialised before the constructor body runs, so the Handler binds to the Looper of the
     * thread that builds the view.
     */
    private final TeaserHandler handler = new TeaserHandler(getContext());

    /**
     * Index of the teaser on screen, kept within 0..size-1 by the wrap in onAnimationEnd.
     */
    private int currentIndex = 0;

    private ArrayList<SimpleUserInfo> teasers;

    public ChatMessageTeaserView(Context context) {
        super(context);

        initViews(context);
    }

    public ChatMessageTeaserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews(context);
    }

    public ChatMessageTeaserView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_chatmsg_teaser, this);

        nicknameView = (TextView) findViewById(R.id.peopleteaser_nickname);
        messageView = (TextView) findViewById(R.id.peopleteaser_message);
        imageView = (QuatschaImageView) findViewById(R.id.peopleteaser_img);
    }

    private void showCurrentTeaser() {
        if (teasers != null && teasers.size() != 0) {
            SimpleUserInfo cur = teasers.get(currentIndex);

            // The status is parsed for markup first, then its emoticons are swapped for images.
            Spannable parsed = MarkupParser.parse(cur.status).toSpannable();
            Spannable message = UIUtils.replaceEmoticonsWithImages(QuatschaApp.getAppContext(), parsed);
            messageView.setText(message);

            nicknameView.setText(cur.name);

            imageView.setThreadHandler(handler);
            UIUtils.showAvatar(cur.age, cur.level, cur.sex, imageView, 1);
        }
        else {
            // With no teasers, the rotation stops: any pending message 1 is dropped and the
            // animation cleared.
            handler.removeMessages(1);
            setAnimation(null);
        }
    }

    /**
     * Returns true when there is something to show. Removing message 1 first keeps repeated calls
     * from starting a second rotation loop.
     */
    public boolean setTeasers(ArrayList<SimpleUserInfo> teasers) {
        this.teasers = teasers;
        this.currentIndex = 0;

        handler.removeMessages(1);
        setAnimation(null);

        if (teasers != null && teasers.size() > 0) {
            setVisibility(View.VISIBLE);
            showCurrentTeaser();

            // The first fade-out starts after 4000 ms.
            handler.sendEmptyMessageDelayed(1, 4000);

            return true;
        }
        else {
            setVisibility(View.GONE);

            return false;
        }
    }

    private class TeaserHandler extends Handler {

        public TeaserHandler(Context context) {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Message 1 is the only one handled; it starts the fade-out whose end advances the
            // teaser.
            switch (msg.what) {
                case 1:
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout_teaser);
                    ChatMessageTeaserView.this.startAnimation(animation);
                    animation.setAnimationListener(animationListener);
                    break;
            }
        }
    }

    private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The index wraps around, e.g. with three teasers it runs 0, 1, 2, 0.
            currentIndex++;
            if (currentIndex >= teasers.size()) {
                currentIndex = 0;
            }

            // switch
            showCurrentTeaser();

            // fade in
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.fadein_teaser);
            ChatMessageTeaserView.this.setAnimation(animation);
            animation.start();

            // Re-arming here closes the loop, so each cycle lasts the 4000 ms wait plus the
            // fade-out.
            handler.sendEmptyMessageDelayed(1, 4000);
        }
    };
}

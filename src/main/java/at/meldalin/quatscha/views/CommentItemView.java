/*
 * Inflates the comment row layout once in the constructor and fills it on each bind call, so one
 * view can be rebound to different comments. The handler passed to the constructor goes to the
 * avatar image before any bind, and bind must not run before construction has found all child
 * views.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.entities.UGCComment;
import at.meldalin.quatscha.util.MarkupParser;
import at.meldalin.quatscha.util.UIUtils;

/**
 * One comment: the author's sex avatar, name, time and text, and an action button that carries
 * the comment id (an Integer) as its tag.
 */
public class CommentItemView extends LinearLayout {

    /**
     * Child views found once in the constructor and reused by every bind.
     */
    private QuatschaImageView avatar;
    private TextView authorView;
    private TextView timeView;
    private TextView textView;
    private TextView actionView;

    public CommentItemView(Context context, Handler handler) {
        super(context);
        setOrientation(HORIZONTAL);

        View view = LayoutInflater.from(context).inflate(R.layout.view_commentitem, this);
        avatar = (QuatschaImageView) view.findViewById(R.id.commentitem_avatar);
        avatar.setThreadHandler(handler);
        authorView = (TextView) view.findViewById(R.id.commentitem_author);
        timeView = (TextView) view.findViewById(R.id.commentitem_time);
        textView = (TextView) view.findViewById(R.id.commentitem_text);
        actionView = (TextView) view.findViewById(R.id.commentitem_action);
    }

    public void bind(UGCComment comment, OnClickListener actionListener, boolean showActions) {
        // The avatar is chosen from the comment id and the author's sex; the other arguments are
        // passed as they stand.
        UIUtils.showAvatar(0, comment.getCommentId(), comment.getSex(), avatar, 1);
        authorView.setText(comment.getAuthor());
        // Relative time with minute resolution, measured against the current clock at bind time,
        // so it is not refreshed until the row is bound again.
        timeView.setText(DateUtils.getRelativeTimeSpanString(comment.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
        // Markup is parsed to a spannable first and emoticons are then replaced inside it, so
        // emoticon images sit within the formatted text.
        textView.setText(UIUtils.replaceEmoticonsWithImages(getContext(), MarkupParser.parse(comment.getText()).toSpannable()));

        if (showActions) {
            actionView.setVisibility(View.VISIBLE);
            actionView.setText(String.valueOf(comment.getReplyCount()));
            // The Integer tag lets one listener shared by many rows tell which comment was tapped.
            actionView.setTag(Integer.valueOf(comment.getCommentId()));
            actionView.setOnClickListener(actionListener);
        } else {
            actionView.setVisibility(View.GONE);
            // Clearing the listener keeps a view that is rebound without actions from still
            // calling a listener from an earlier bind.
            actionView.setOnClickListener(null);
        }
    }
}

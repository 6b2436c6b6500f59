/*
 * Chat room message row built on BaseMessageView: it inflates the chat message layout, wires
 * title, text, time and separator views, sets up the picture and report container, and stores the
 * thread handler. Callers set the title, the report info, the time and a display state; applyState
 * either greys the row or collapses it to a 1 dp line. collapse and expand work by rewriting the
 * row's list layout params.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.util.UIUtils;

public class ChatMessageView extends BaseMessageView {

    private TextView timeView;
    private View timeContainer;
    private View separator;

    public ChatMessageView(Context context, Handler threadHandler, android.support.v4.app.FragmentManager hostFragmentActivity) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);

        View root = LayoutInflater.from(context).inflate(R.layout.view_chatmessage, this);

        titleView = (TextView) root.findViewById(R.id.chatmessage_title);
        textView = (TextView) root.findViewById(R.id.chatmessage_message);
        timeView = (TextView) root.findViewById(R.id.chatmessage_time);
        timeContainer = root.findViewById(R.id.chatmessage_timecontainer);
        separator = root.findViewById(R.id.chatmessage_sepa);

        setupImage((QuatschaImageView) root.findViewById(R.id.chatmessage_pic));
        bindClick(root.findViewById(R.id.chatmessage_reportPic), hostFragmentActivity);

        // Stored after the image setup and click binding; this is enough because the handler is
        // read only when a message is applied.
        this.threadHandler = threadHandler;
    }

    public void setTitle(String title, int color) {
        titleView.setText(title);
        titleView.setTextColor(color);
    }

    public void hideTitle() {
        titleView.setVisibility(View.GONE);
    }

    /**
     * These values feed the report and block entries of the base class's popup menu.
     */
    public void setReportInfo(String userNick, int userId, long time) {
        reportedUser = userNick;
        reportedUserId = userId;
        reportedTime = time;
    }

    /**
     * With the time shown, state 1 greys title and text, state 2 collapses the row, and any other
     * state uses black text and expands. Without the time shown, the row is always expanded with
     * black text.
     */
    public void applyState(int state, boolean showTime) {
        if (showTime) {
            if (state == 1) {
                titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_lightergrey));
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_lightergrey));
            } else {
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black));
            }

            if (state == 2) {
                collapse();
            } else {
                expand();
            }
        } else {
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black));
            expand();
        }
    }

    /**
     * The separator is changed only when paddingTop is true; otherwise it keeps its previous
     * visibility.
     */
    public void setTime(String time, boolean showTime, boolean paddingTop) {
        if (showTime) {
            timeView.setVisibility(View.VISIBLE);
            timeView.setText(time);
            timeContainer.setPadding(0, 0, 0, 0);

            if (paddingTop) {
                separator.setVisibility(View.VISIBLE);
            }
        } else {
            if (paddingTop) {
                separator.setVisibility(View.GONE);
            }

            timeView.setVisibility(View.GONE);
        }
    }

    private void collapse() {

        // The params are cast to AbsListView.LayoutParams, so the row is expected to sit in a
        // list; before attachment they are null and new ones are created.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) getLayoutParams();
        if (params != null) {
            // Collapsed rows keep a height of 1 dp rather than 0.
            params.height = UIUtils.dpToPx(1);
            setLayoutParams(params);
        } else {
            setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, UIUtils.dpToPx(1)));
        }

        timeContainer.setVisibility(View.GONE);
    }

    private void expand() {

        AbsListView.LayoutParams params = (AbsListView.LayoutParams) getLayoutParams();
        if (params != null) {
            // Restores wrap-content height, undoing a collapse when a recycled row is reused.
            params.height = LayoutParams.WRAP_CONTENT;
            setLayoutParams(params);
        } else {
            setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        timeContainer.setVisibility(View.VISIBLE);
    }
}

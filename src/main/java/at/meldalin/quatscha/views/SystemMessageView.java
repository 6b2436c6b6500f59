/*
 * Inflates the system-message layout into this vertical row and passes its message text view,
 * picture view and the given handler on to BaseMessageView's fields and image setup. setTime then
 * shows or hides the time label.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;

/**
 * A system line of the chat: the parsed message text (with an optional picture) and the time.
 */
public class SystemMessageView extends BaseMessageView {

    private TextView timeView;

    public SystemMessageView(Context context, Handler handler) {
        super(context);
        setOrientation(VERTICAL);

        View view = LayoutInflater.from(context).inflate(R.layout.view_systemmessage, this);
        // textView and threadHandler are fields of BaseMessageView, and they are set here because
        // super(context) is given only the context.
        textView = (TextView) view.findViewById(R.id.sm_message);
        timeView = (TextView) view.findViewById(R.id.sm_time);
        setupImage((QuatschaImageView) view.findViewById(R.id.sm_pic));

        threadHandler = handler;
    }

    /**
     * When visible is false the label becomes GONE, so it takes no space and its earlier text
     * stays unchanged.
     */
    public void setTime(String time, boolean visible) {
        if (visible) {
            timeView.setVisibility(View.VISIBLE);
            timeView.setText(time);
        } else {
            timeView.setVisibility(View.GONE);
        }
    }
}

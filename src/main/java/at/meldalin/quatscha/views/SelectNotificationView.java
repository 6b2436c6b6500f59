/*
 * Inflates view_selectnotification into this RelativeLayout and passes each checked change of its
 * toggle on to an optional listener. Every constructor calls initView, so the toggle exists once
 * construction ends. setNotificationChecked changes the toggle, and through the change listener
 * the registered listener is also told whenever the checked state actually changes.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import at.meldalin.flirtchat.tr.R;

public class SelectNotificationView extends RelativeLayout {

    private CompoundButton toggle;

    public interface NotificationToggleListener {
        /**
         * Receives the new checked state of the toggle.
         */
        public void onNotificationToggled(boolean on);
    }

    private NotificationToggleListener listener;

    public SelectNotificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    public SelectNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public SelectNotificationView(Context context) {
        super(context);

        initView(context);
    }

    public void initView(Context context) {

        // Inflate the layout
        View header = LayoutInflater.from(context).inflate(R.layout.view_selectnotification, this);

        toggle = (CompoundButton) header.findViewById(R.id.selectnotification_toggle);
        // The listener field is read at event time, so it can be set or replaced after inflation;
        // with none set the change is ignored.
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(listener != null)
                    listener.onNotificationToggled(isChecked);
            }
        });

    }

    public void setNotificationChecked(boolean checked) {
        // Does nothing while the toggle is null.
        if(toggle != null)
            toggle.setChecked(checked);
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setNotificaitonToggleListener(NotificationToggleListener l) {
        listener = l;
    }
}

/*
 * A tappable row with a title that, once showConfirmation has been called, opens a yes/no dialog
 * on each tap. It calls the registered OnLeaveClickedListener only when the positive button is
 * chosen. Before showConfirmation no click listener is set, so taps do nothing. The listener field
 * is read when the dialog's positive button is pressed, so setLeaveClickedListener may be called
 * before or after showConfirmation.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.dialogs.YesNoDialogFragment;

public class LeaveView extends RelativeLayout {

    private TextView titleView;
    private OnLeaveClickedListener clickListener;

    public LeaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public LeaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LeaveView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Called from every constructor; it inflates view_leave as children of this view and keeps its
     * title text view.
     */
    public void init(Context ct) {
        LayoutInflater inflater = LayoutInflater.from(ct);
        setBackgroundResource(R.drawable.selectlang_background);
        View mainView = inflater.inflate(R.layout.view_leave, this);

        titleView = (TextView) mainView.findViewById(R.id.leave_title);
    }

    /**
     * name is a string resource id.
     */
    public void setText(int name) {
        titleView.setText(name);
    }

    public interface OnLeaveClickedListener {
        void onLeave();
    }

    /**
     * Only installs the click listener. Each tap builds a new dialog and shows it under the tag
     * "leave". Choosing No does nothing here.
     */
    public void showConfirmation(final int titleRes, final int messageRes, final android.support.v4.app.FragmentManager fragmentManager) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                YesNoDialogFragment.YesNoDialogBuilder builder = new YesNoDialogFragment.YesNoDialogBuilder();
                builder.setTitleRes(titleRes).setMessageRes(messageRes).setNegativeRes(R.string.No).setPositiveRes(R.string.Yes)
                        .setPositiveListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (clickListener != null) {
                                    clickListener.onLeave();
                                }
                            }
                        });
                builder.show(fragmentManager, "leave");
            }
        });
    }

    /**
     * null is allowed; the Yes button then does nothing.
     */
    public void setLeaveClickedListener(OnLeaveClickedListener listener) {
        clickListener = listener;
    }
}

/*
 * Renders one activity event as a clickable row: a category icon, the title with an optional
 * bracketed location name, and an info line chosen from categoryId and the featured and pinned
 * flags. init inflates the layout and records the row's own background and the separator's
 * starting visibility. bind can then run many times on the same view and switch between the
 * last-row look and the normal look in either direction.
 */
package at.meldalin.quatscha.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.CategoryManager;
import at.meldalin.quatscha.common.UserListCache;
import at.meldalin.quatscha.entities.ActivityEvent;
import at.meldalin.quatscha.util.UIUtils;

public class ActivityEventTeaserView extends RelativeLayout {
	private ImageView categoryIcon;
	private TextView titleView;
	private TextView infoView;
	private View separator;
	/**
	 * Captured once in init and restored by bind for non-last rows; without it, a view once bound
	 * as last would stay white with no separator.
	 */
	private Drawable defaultBackground;
	private int defaultSeparatorVisibility;
	
	public ActivityEventTeaserView(Context context) {
		super(context);
		init(context);
	}
	
	public void init(Context context){
		View view = LayoutInflater.from(context).inflate(R.layout.view_activityeventteaser, this);
		
		categoryIcon = (ImageView)view.findViewById(R.id.ae_teaser_cat);
		titleView = (TextView)view.findViewById(R.id.ae_teaser_title);
		infoView = (TextView)view.findViewById(R.id.ae_teaser_info);
		separator = view.findViewById(R.id.ae_teaser_sep);
		defaultBackground = getBackground();
		defaultSeparatorVisibility = separator.getVisibility();
	}

	@SuppressLint("SetTextI18n")
	public void bind(final ActivityEvent event, boolean last) {
		// The icon id is derived from startTime; a result of 0 means no icon, so the help icon is
		// shown instead.
		int icon = CategoryManager.getCategoryIcon(event.startTime);
		
		if (icon != 0) {
			categoryIcon.setImageResource(icon);
		} else {
            categoryIcon.setImageResource(R.drawable.ic_action_help);
		}
		
		String capacity = UserListCache.getInstance().getLocationName(event.capacity);
		
		// Example: title Hike with location name Vienna gives Hike [Vienna]; an empty or null name
		// adds nothing.
		titleView.setText(event.title + (!TextUtils.isEmpty(capacity) ? " [" + capacity + "]" : ""));
		
		// Featured only picks the _m string and pinned only the _f string; both flags, or neither,
		// pick the _both string. The group branch below uses the same mapping.
		if (event.categoryId == 0) {
            if (event.isFeatured() && event.isPinned()) {
                infoView.setText(R.string.activityevent_interestcount_pairevent_both);
            } else if (event.isFeatured()) {
                infoView.setText(R.string.activityevent_interestcount_pairevent_m);
            } else if (event.isPinned()) {
                infoView.setText(R.string.activityevent_interestcount_pairevent_f);
            } else {
                infoView.setText(R.string.activityevent_interestcount_pairevent_both);
            }
		} else {
            String txt;
            Resources res = QuatschaApp.getAppContext().getResources();
            if (event.isFeatured() && event.isPinned()) {
                txt = res.getString(R.string.activityevent_interestcount_groupevent_both);
            } else if (event.isFeatured()) {
                txt = res.getString(R.string.activityevent_interestcount_groupevent_m);
            } else if (event.isPinned()) {
                txt = res.getString(R.string.activityevent_interestcount_groupevent_f);
            } else {
                txt = res.getString(R.string.activityevent_interestcount_groupevent_both);
            }

            // createdAt serves both as the plural selector and as the format argument; for 3 the
            // text becomes the chosen string, a space, then the plural form formatted with 3. Zero
            // or negative values add nothing.
            if (event.createdAt > 0) {
                txt += " " + res.getQuantityString(R.plurals.activityevent_interestcount, event.createdAt, event.createdAt);
            }

            infoView.setText(txt);
		}
	
		
		// Each bind replaces the previous listener, so a reused view opens the event it currently
		// shows.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UIUtils.openEventTab(getContext(), 0, new int[]{event.id});
			}
		});

		// The last row is white with no separator; other rows get the original background and
		// separator back.
		if (last) {
			setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
			separator.setVisibility(View.GONE);
		} else {
			ViewCompat.setBackground(this, defaultBackground);
			separator.setVisibility(defaultSeparatorVisibility);
		}
	}
}

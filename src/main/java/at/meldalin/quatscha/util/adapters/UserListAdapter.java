/*
 * Adapts User objects for a user list padded with an empty spacer view at each end, so displayed
 * positions are shifted by one from the underlying ArrayAdapter items. Data rows cache their child
 * views in a ViewHolder tag, and a null tag is what marks a spacer on reuse. onEventMainThread
 * applies incoming UserFieldCopier events to the matching user and redraws the list.
 */
package at.meldalin.quatscha.util.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.events.UserFieldCopier;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.QuatschaImageView;

public class UserListAdapter extends ArrayAdapter<User> {
	private LayoutInflater inflater;
	private int imageSize;
	private Handler handler = new Handler();

	@SuppressLint("NewApi")
	public UserListAdapter(Fragment fragment) {
		super(fragment.getActivity(), R.layout.view_userlist_item);

		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageSize = fragment.getResources().getDimensionPixelSize(R.dimen.img_size_userlist);
	}

	@Override
	public int getCount() {
		// Adds the two spacers; for example, three users give five rows, with rows 0 and 4 as
		// spacers and rows 1 to 3 as users.
		return super.getCount() + 2;
	}


	@Override
	public int getViewTypeCount() {
		return 2;
	}

	// first and last rows are spacers
	@Override
	public int getItemViewType(int position) {
		return position == 0 || position == getCount() - 1 ? 0 : 1;
	}

	@Override
	public View getView(int position, View cv, ViewGroup parent) {

		if (getItemViewType(position) == 0) {
			// The horizontal list recycles all rows in one pool, so only a spacer (a row without
			// a ViewHolder tag) is reused here.
			if (cv != null && cv.getTag() == null)
				return cv;
			View spacer = new View(getContext());
			// The spacer wraps its content in width and fills the parent in height.
			spacer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT));
			return spacer;
		}

		ViewHolder vh;
		if (cv != null && cv.getTag() != null)
			vh = (ViewHolder) cv.getTag();
		else {
			cv = inflater.inflate(R.layout.view_userlist_item, parent, false);

			vh = new ViewHolder();
			vh.avatar = (QuatschaImageView) cv.findViewById(R.id.quatscha_imageview);
			vh.verifiedDot = (ImageView)cv.findViewById(R.id.user_dot_verified);
			vh.typeDot = (ImageView)cv.findViewById(R.id.user_dot_usertype);
			vh.friendDot = (ImageView)cv.findViewById(R.id.user_dot_friend);

			vh.batchIcon = (ImageView)cv.findViewById(R.id.useritem_batch);
			vh.pokeText = (TextView)cv.findViewById(R.id.useritem_poketext);

			cv.setTag(vh);
		}

		// Shifts past the leading spacer, so row 1 shows item 0.
		User user = getItem(position - 1);

		vh.avatar.setThreadHandler(handler);
		vh.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The size is reapplied on every bind, so recycled rows are resized too.
		vh.avatar.getLayoutParams().width = imageSize;
		vh.avatar.getLayoutParams().height = imageSize;
		UIUtils.showUserAvatar(user, vh.avatar, 1);
		vh.verifiedDot.setSelected(user.isIgnored());
		vh.typeDot.setImageResource(user.getUserDotResource());
		vh.friendDot.setSelected(user.isMarked());

		if (user.hasBadge()) {
			vh.batchIcon.setVisibility(View.VISIBLE);
			vh.batchIcon.setImageResource(user.getBadgeResource(true));
		}
		else vh.batchIcon.setVisibility(View.GONE);

		// Both flags show the match label on dark red. Pinned alone shows the other label on
		// yellow. Otherwise the label is hidden.
		if (user.isWatched() && user.isPinned()) {
			vh.pokeText.setVisibility(View.VISIBLE);
			vh.pokeText.setText(R.string.profile_pokematch_short);
			vh.pokeText.setBackgroundColor(getContext().getResources().getColor(R.color.darkred_lesstransparent));
		}
		else if (user.isPinned()) {
			vh.pokeText.setVisibility(View.VISIBLE);
			vh.pokeText.setText(R.string.profile_pokeme_short);
			vh.pokeText.setBackgroundColor(getContext().getResources().getColor(R.color.yellow_lesstransparent));
		}
		else vh.pokeText.setVisibility(View.GONE);

		return cv;
	}

	/**
	 * Redraws once before the lookup and again after the copier is applied; the id to look up
	 * comes from getUserFlags.
	 */
	public void onEventMainThread(UserFieldCopier copier) {

		notifyDataSetChanged();
		User user = getUserById(copier.getUserFlags());
		if (user != null) {
			copier.applyTo(user);
			notifyDataSetChanged();
		}
	}

	public User getUserById(int userId) {

		try {
			// Scans raw ArrayAdapter indexes, without the spacer shift. Any exception during the
			// scan ends it, and null is returned.
			for (int i = 0; i < getCount(); i++) {
				User user = getItem(i);
				if (user.getUserId() == userId)
					return user;
			}
		}
		catch (Exception x) {
		}

		return null;
	}

	/**
	 * Stored in each data row's tag; a non-null tag marks the row as a user row rather than a
	 * spacer.
	 */
	private static class ViewHolder {
		public QuatschaImageView avatar;
		public ImageView verifiedDot;
		public ImageView typeDot;
		public ImageView friendDot;
		public ImageView batchIcon;
		public TextView pokeText;
	}
}

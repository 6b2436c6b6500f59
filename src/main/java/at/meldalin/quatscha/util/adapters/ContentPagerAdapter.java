/*
 * Supplies ViewPager pages that each show one image: either one page per entry of a
 * UGCContentList, or a single avatar page for a User. setContentList and setUser each clear the
 * other source, so only one is active at a time, and both make the pager rebuild every page. Each
 * page is a new QuatschaImageView created in instantiateItem and torn down in destroyItem. Once
 * markLimited has been called, the page count is capped at AppConfig.retryLimit.
 */
package at.meldalin.quatscha.util.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.UGCContentType;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.entities.UGCContentList;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.QuatschaImageView;

public class ContentPagerAdapter extends PagerAdapter {
	private Context context;
	private Handler handler;
	private UGCContentList contentList;
	private User user;
	private View.OnClickListener clickListener;
	private int initialHeight;
	private int initialWidth;
	private int fitType = 1;
	private boolean limited = false;

	
	public ContentPagerAdapter(Context context, Handler handler,
			int initialHeight, int initialWidth) {
		this.context = context;
		this.handler = handler;
		this.initialHeight = initialHeight;
		this.initialWidth = initialWidth;
	}
	
	public void markLimited() {
		this.limited = true;
	}
	
	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The page is detached first, then its handler, drawable and load listener are cleared so
		// the discarded view holds on to none of them.
		container.removeView((View) object);
		if (object instanceof QuatschaImageView) {
			((QuatschaImageView)object).setThreadHandler(null);
			((QuatschaImageView)object).setImageDrawable(null);
			((QuatschaImageView)object).clearLoadListener();
		}
	}

	@Override
	public int getCount() {
		int returner = 0;
		if (contentList != null) {
			// With the cap set, a list of 30 entries gives 30 pages when retryLimit is 40, but 10
			// pages when retryLimit is 10.
			if (limited && contentList.size()> AppConfig.retryLimit) {
				returner = AppConfig.retryLimit;
			}else{
				returner = contentList.size();
			}
		} else if (user != null) {
			returner = 1;
		}

		return returner;
	}

	@Override
	public int getItemPosition(Object object) {
		// Reporting every page as gone makes the pager destroy and re-create all pages after
		// notifyDataSetChanged, which is how swapping the list or the user takes effect.
		return POSITION_NONE;
	}

	public void setContentList(UGCContentList contentList) {
		this.contentList = contentList;
		this.user = null;
		notifyDataSetChanged();
	}

	public void setUser(User user) {
		this.user = user;
		this.contentList = null;
		notifyDataSetChanged();
	}

	public UGCContentList getContentList() {
		return contentList;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The object returned by instantiateItem is the page view itself, so identity is the match
		// test.
		return view == ((View) object);
	}

	public void setFitType(int fitType) {
		this.fitType = fitType;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		QuatschaImageView view = new QuatschaImageView(context, handler);
		view.setInitialHeight(initialHeight);
		view.setInitialWidth(initialWidth);
		view.setImageFitType(fitType);
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// The list takes precedence; a user is only used when no list is set, which the setters
		// keep true.
		if (contentList != null) {
			UGCContent content = contentList.getContentAt(position);
			view.setOverlay(content);
			view.setRotateCount(content.rank);
			view.setAgeRating(content.height);
			if (limited && position>=AppConfig.retryLimit) {
				view.load(
						contentList.getTypeAt(position) == UGCContentType.PicMsg ? contentList
								.getImageUrlAt(position) : Integer
								.valueOf(contentList.getContentIdAt(position)),
						contentList.getTypeAt(position),
						content.getSequence(),
						false,
						4);
			}else{
				view.load(
						contentList.getTypeAt(position) == UGCContentType.PicMsg ? contentList
								.getImageUrlAt(position) : Integer
								.valueOf(contentList.getContentIdAt(position)),
						contentList.getTypeAt(position),
						content.getSequence());
			}
			
			if (clickListener != null) {
				view.setOnClickListener(clickListener);
			}
		} else if (user != null) {
			// The user page shows the avatar on a grey default-profile background and gets no
			// click listener.
			UIUtils.showUserAvatar(user, view, 3);
			view.setBackgroundColor(context.getResources().getColor(R.color.grey_defaultprofile));
		}

		// The view must be in the container before it is returned, because the pager matches pages
		// by this same object.
		container.addView(view, 0);

		return view;
	}
}

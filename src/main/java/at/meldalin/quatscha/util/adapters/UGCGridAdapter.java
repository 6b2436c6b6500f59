/*
 * Grid adapter that shows user-generated content previews in cells of a fixed pixel size. Contents
 * are appended one at a time and cleared by dropping the list. Neither call notifies the grid, so
 * callers refresh it themselves. The first and last positions render 1x1 spacers. Every other
 * position renders a ProfilePicPreviewView whose image loads that item's content id. When
 * limitLoading is set, positions beyond AppConfig.retryLimit use the longer load call.
 */
package at.meldalin.quatscha.util.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.ProfilePicPreviewView;
import at.meldalin.quatscha.views.QuatschaImageView;

import java.util.ArrayList;

public class UGCGridAdapter extends BaseAdapter {
	// #########################################
	// #####     PRIV MEMBERS            #######
	// #########################################
	private Context context;
	/**
	 * Cell size in pixels; the row uses it directly and the inner image is 32 dp smaller in each
	 * direction.
	 */
	private int itemHeight, itemWidth;
	private Handler handler;
	private boolean limitLoading = false;
	
	// #########################################
	// #####     MEMBERS                 #######
	// #########################################
	private ArrayList<UGCContent> ugcContents;
	
	// #########################################
	// #####     CONSTRUCTORS            #######
	// #########################################
	@SuppressLint("NewApi")
	public UGCGridAdapter(Activity context, Handler handler, int itemHeight, int itemWidth, boolean limitLoading)
	{
		this.context = context;
		this.handler = handler;
		this.itemHeight = itemHeight;
		this.itemWidth = itemWidth;
		
		this.limitLoading = limitLoading;
	}
	
	// #########################################
	// #####     GETTER & SETTER         #######
	// #########################################
	public void addContent(UGCContent content)	{ if(ugcContents == null) { ugcContents = new ArrayList<UGCContent>(); } ugcContents.add(content); }
	/**
	 * Dropping the list rather than emptying it makes getCount return 0 and getContent return null
	 * until content is added again.
	 */
	public void clearContents()					{ ugcContents = null; }
	
	// #########################################
	// #####     PUB METHODS             #######
	// #########################################
	@Override
	public int getCount() {
		return ugcContents == null ? 0 : ugcContents.size();
	}

	@Override
	public Object getItem(int index) {
		return getContent(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	@Override
	public int getItemViewType(int position) {
		// Positions 0 and getCount()-1 always render a 1x1 spacer. No extra rows are
		// added for them, so the contents stored at those two indices are never drawn, and a
		// single entry shows only as a spacer.
		if(position == 0 || (position == getCount()-1)) {
			return 0;
		}
		return 1;
	}
	
	@Override
	public View getView(int position, View row, ViewGroup rootView) 
	{
		if(getItemViewType(position) == 0) {
			// A recycled spacer is reused; a recycled preview is replaced by a new 1x1 View so the
			// two types do not mix.
			if (row == null || row instanceof ProfilePicPreviewView) {
				row = new View(context);
				row.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
			}
			return row;
		}
		
		// Recycle View?
		if (row == null || !(row instanceof ProfilePicPreviewView)) {
			row = new ProfilePicPreviewView(context, handler);
		}

		QuatschaImageView pp = ((ProfilePicPreviewView)row).getImage();
		
		pp.setInitialHeight(itemHeight);
		pp.setInitialWidth(itemWidth);
		pp.setImageFitType(1);
		
		// No null check is needed here, because getView is only reached for positions below
		// getCount, which is 0 while the list is null.
		UGCContent content = ugcContents.get(position);
		
		pp.setOverlay(content);
		pp.setRotateCount(content.rank);
		pp.setAgeRating(content.height);
		// With retryLimit 10, positions 11 and above take the call with the extra false and 4
		// arguments, while position 10 takes the plain call.
		if(limitLoading && position > AppConfig.retryLimit) {
			pp.load(content.getContentId(), content.getType(), -1, false, 4);
		} 
		else {
			pp.load(content.getContentId(), content.getType(), -1);
		}
		
		row.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
		// For a 300 x 300 px cell at a density where 32 dp is 64 px, the image becomes 236 x 236
		// px and is centered in the cell.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(itemWidth - UIUtils.dpToPx(32), itemHeight - UIUtils.dpToPx(32));
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		pp.setLayoutParams(lp);
		
		return row;
	}
	
	public UGCContent getContent(int index) {
		// Only the upper bound is checked; null is returned for a null list or an index past the
		// end.
		return (ugcContents == null || index >= ugcContents.size() ? null : ugcContents.get(index));
	}
}

/*
 * Fills a grid with square QuatschaImageView cells for the entries of a UGCContentList. A cell is
 * sized to itemSize once, when it is created, and is reused afterwards. Each getView call sets the
 * cell's overlay, rotation count and age rating from the entry and then starts its load.
 * setContentList swaps the list and triggers a redraw.
 */
package at.meldalin.quatscha.util.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import at.meldalin.quatscha.common.UGCContentType;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.entities.UGCContentList;
import at.meldalin.quatscha.views.QuatschaImageView;

public class ContentGridAdapter extends BaseAdapter {
	private Context context;
	private Handler handler = new Handler();
	private UGCContentList contentList;
	private int itemSize;
	
	public ContentGridAdapter(Context context, int itemSize) {
		this.context = context;
		this.itemSize = itemSize;
	}
	
	public void setContentList(UGCContentList contentList) {
		this.contentList = contentList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return contentList != null ? contentList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getContent(position);
	}

	public UGCContent getContent(int position) {
		// Positions at or past the end give null instead of an exception; a negative position is
		// passed on to getContentAt unchecked.
		return contentList == null || position >= contentList.size() ? null : contentList.getContentAt(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		QuatschaImageView imageView;
		
		// Sizing and fit type are applied only to new cells; a reused cell keeps what it was built
		// with, which comes from the same itemSize.
		if (convertView instanceof QuatschaImageView) {
			imageView = (QuatschaImageView)convertView;
		} else {
			imageView = new QuatschaImageView(context, handler);
			imageView.setInitialHeight(itemSize);
			imageView.setInitialWidth(itemSize);
			imageView.setImageFitType(1);
			imageView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
		}
		
		imageView.setOverlay(contentList.getContentAt(position));
		// The entry's rank drives the rotation and its height field the age rating, the same
		// mapping ContentPagerAdapter uses.
		imageView.setRotateCount(contentList.getContentAt(position).rank);
		imageView.setAgeRating(contentList.getContentAt(position).height);
		
		// PicMsg entries load by image URL; every other type loads by its content id boxed as an
		// Integer.
		imageView.load(contentList.getTypeAt(position) == UGCContentType.PicMsg ? contentList.getImageUrlAt(position) : Integer.valueOf(contentList.getContentIdAt(position)), contentList.getTypeAt(position), -1, true);
		
		return imageView;
	}

}

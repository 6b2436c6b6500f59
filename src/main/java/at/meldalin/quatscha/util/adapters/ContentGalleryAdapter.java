/*
 * Fills a selection grid with ContentObject thumbnails in ChooseGalleryFolderView tiles, or one
 * text row when no contents are set. setContents manages the ImageLoader's lifetime on every list
 * swap. loadImages lets a caller suspend thumbnail loading, and an optional ContentFilter drives
 * each tile's selection mark.
 */
package at.meldalin.quatscha.util.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.util.ImageLoader;
import at.meldalin.quatscha.views.ChooseGalleryFolderView;

import java.util.ArrayList;

public class ContentGalleryAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Read only in getView, so visible tiles change only after a redraw.
	 */
	public boolean loadImages = true;
	private ArrayList<ContentObject> contents;
	private ImageLoader imageLoader = new ImageLoader();
	private ContentFilter filter;
	private int imageSize;

	public ContentGalleryAdapter(Context context, int imageSize) {
		this.context = context;
		this.imageSize = imageSize;
	}
	
	public void setContents(ArrayList<ContentObject> contents) {
		this.contents = contents;
		
		// A null list clears the loader's cache and drops the loader. A later non-null list
		// creates a new one, so getView has to handle a null loader.
		if (contents == null) {
			if (imageLoader != null) {
				imageLoader.clearCache();
				imageLoader = null;
			}
		}
		else if (imageLoader == null) {
			imageLoader = new ImageLoader();
		}

		notifyDataSetChanged();
	}

	public void setFilter(ContentFilter filter) {
		// Takes effect on the next getView; no redraw is triggered here.
		this.filter = filter;
	}

	@Override
	public int getCount() {
		int count = contents != null ? contents.size() : 0;
		// An empty or null list yields 1, so the text placeholder has a row.
		return count == 0 ? 1 : count;
	}

	@Override
	public Object getItem(int position) {
		return getContent(position);
	}

	public ContentObject getContent(int position) {
		return contents != null && position < contents.size() ? contents.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (contents == null || contents.size() == 0) {
			TextView v = new TextView(context);
			v.setText(R.string.choosegallerycontent_empty);
			v.setTextColor(context.getResources().getColor(R.color.text_white));
			v.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_medium));
			v.setPadding(context.getResources().getDimensionPixelSize(R.dimen.element_margin),
					context.getResources().getDimensionPixelSize(R.dimen.element_margin), 
					context.getResources().getDimensionPixelSize(R.dimen.element_margin),
					context.getResources().getDimensionPixelSize(R.dimen.element_margin));
			return v;
		}
		
		ContentObject content = contents.get(position);

		View result = null; 
			
		ChooseGalleryFolderView realview = null;
		
		if (convertView instanceof ChooseGalleryFolderView) {
			result = (ChooseGalleryFolderView) convertView;
			realview = (ChooseGalleryFolderView) convertView;
		}
		else {
			realview = new ChooseGalleryFolderView(context, true);
			result = realview;
			realview.setLayoutParams(new AbsListView.LayoutParams(imageSize, imageSize));
		}

		ImageView image = realview.getImage();
		realview.setVideoOverlayVisible(content.isVideo());

		
		if (loadImages && imageLoader != null) {
			imageLoader.display(content, image, imageSize, false);
		}
		else {
			// Clears the bitmap so a recycled tile doesn't keep showing another item's thumbnail.
			image.setImageBitmap(null);
		}
		
		// With a filter set, every tile is put into selection mode and marked by the result of
		// accept. Without a filter, the tile's selection state is left as it was.
		if (this.filter != null) {
			if (this.filter.accept(content)) {
				realview.setSelectionState(true, true);
			}
			else
				realview.setSelectionState(true, false);
		}
		return result;
	}

	/**
	 * Decides for each content whether its tile is shown as selected.
	 */
	public interface ContentFilter {

		public boolean accept(ContentObject value);
	}
}

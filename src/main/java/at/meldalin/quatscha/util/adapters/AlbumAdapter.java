/*
 * Feeds a grid of album tiles from a list of ContentBundle entries. Each tile shows the main
 * content's thumbnail, the album title and item count, and a video overlay. setItems swaps the
 * list, manages the ImageLoader's lifetime and triggers a redraw. getCount and getView then yield
 * at least one row, so an empty or unset list shows a single text placeholder instead of tiles.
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
import at.meldalin.quatscha.entities.ContentBundle;
import at.meldalin.quatscha.util.ImageLoader;
import at.meldalin.quatscha.views.ChooseGalleryFolderView;

import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<ContentBundle> items;
	private ImageLoader imageLoader = new ImageLoader();
	private int imageSize;
	/**
	 * Stays false until the first setItems call. Before that the placeholder reads as loading;
	 * after it the placeholder reads as empty, even when the list set was null.
	 */
	private boolean loaded = false;

	public AlbumAdapter(Context context, int imageSize) {
		this.context = context;
		this.imageSize = imageSize;
	}

	public void setItems(ArrayList<ContentBundle> items) {

		loaded = true;
		
		this.items = items;

		// A null list clears the loader's cache and drops the loader. The next non-null list
		// builds a fresh loader, so getView has to cope with a null loader in between.
		if (items == null) {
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

	@Override
	public int getCount() {
		int count = items != null ? items.size() : 0;
		// Reports one row for an empty list so the placeholder in getView has a slot; for example,
		// zero items gives 1 and five items gives 5.
		return count == 0 ? 1 : count;
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	public ContentBundle getEntry(int position) {
		// Returns null for the placeholder position or any position past the end, instead of
		// throwing.
		return items != null && position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (items == null || items.size() == 0) {
			TextView v = new TextView(context);
			if (loaded)
				v.setText(R.string.choosegallerycontent_empty);
			else v.setText(R.string.album_loading);
			v.setTextColor(context.getResources().getColor(R.color.text_white));
			v.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_medium));
			v.setPadding(context.getResources().getDimensionPixelSize(R.dimen.element_margin),
					context.getResources().getDimensionPixelSize(R.dimen.element_margin), 
					context.getResources().getDimensionPixelSize(R.dimen.element_margin),
					context.getResources().getDimensionPixelSize(R.dimen.element_margin));
			return v;
		}
		
		ContentBundle bundle = items.get(position);

		View result = null; 
			
		ChooseGalleryFolderView realview = null;
		
		// Recycled tiles keep the size they were created with; only new tiles get imageSize by
		// imageSize cell params.
		if (convertView instanceof ChooseGalleryFolderView) {
			result = (ChooseGalleryFolderView) convertView;
			realview = (ChooseGalleryFolderView) convertView;
		}
		else {
			realview = new ChooseGalleryFolderView(context, false);
			result = realview;
			realview.setLayoutParams(new AbsListView.LayoutParams(imageSize, imageSize));
		}

		ImageView image = realview.getImage();
		realview.setAlbumInfo(bundle.totalCount, bundle.title);
		realview.setVideoOverlayVisible(bundle.mainContent.isVideo());
		
		if (imageLoader != null) {
			imageLoader.display(bundle.mainContent, image, imageSize, false);
		}
	
		return result;
	}
}

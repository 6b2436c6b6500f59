/*
 * Feeds albums to an Android list view, building or reusing an AlbumItemView per row and filling
 * it with the album's title and viewCount. setAlbums swaps in the data and asks for a redraw, and
 * getCount and getAlbum treat a missing list as empty.
 */
package at.meldalin.quatscha.util.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import at.meldalin.quatscha.entities.UGCAlbum;
import at.meldalin.quatscha.views.AlbumItemView;

import java.util.ArrayList;

public class AlbumAdapter2 extends BaseAdapter {
	private Context context;
	private ArrayList<UGCAlbum> albums;

	public AlbumAdapter2(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return albums == null ? 0 : albums.size();
	}

	@Override
	public Object getItem(int position) {
		return getAlbum(position);
	}

	public void setAlbums(ArrayList<UGCAlbum> albums) {
		// The caller's list object itself is kept, so getCount reads its current size on every
		// redraw.
		this.albums = albums;
		notifyDataSetChanged();
	}

	public UGCAlbum getAlbum(int position) {
		return albums == null ? null : albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UGCAlbum album = albums.get(position);

		AlbumItemView returner;

		// A recycled row of any other class is not reused; a new AlbumItemView is made instead.
		if (convertView instanceof AlbumItemView) {
			returner = (AlbumItemView) convertView;
		} else {
			returner = new AlbumItemView(context);
		}

		returner.setTitle(album.title);
		returner.setAccessLevel(album.viewCount);

		return returner;
	}
}

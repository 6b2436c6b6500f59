/*
 * Feeds a grid whose position 0 is a fixed header showing the item count, with ContentObject
 * thumbnails at the later positions, shifted by one. setContents updates the header count and
 * creates or drops the ImageLoader that getView uses for thumbnails. An optional ContentFilter
 * sets the highlighting: accept(null) colours the header and accept(item) marks each item
 * selected.
 */
package at.meldalin.quatscha.util.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.util.ImageLoader;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.UploadItemView;

import java.util.ArrayList;

public class ContentObjectAdapter extends BaseAdapter
{
	private ArrayList<ContentObject> contents;
	private ImageLoader imageLoader = new ImageLoader();
	private Context context;
	private View headerView;
	private int columnWidth;
	private ContentFilter filter;

	/**
	 * getView calls accept with null for the header, so implementations receive null as well as
	 * real items.
	 */
	public interface ContentFilter
	{
		public boolean accept(ContentObject content);
	}

	@SuppressLint("InflateParams")
	public ContentObjectAdapter(Context cont, int switchSize)
	{
		this.context = cont;
		this.columnWidth = switchSize;
		// Inflated once and reused for position 0, sized like an item cell.
		headerView = LayoutInflater.from(cont).inflate(R.layout.view_uploaddetailall, null);
		headerView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth + UIUtils.dpToPx(16)));
	}

	@Override
	public Object getItem(int i)
	{
		// Position 0 is the header, so it has no item.
		return i > 0 ? getContent(i - 1) : null;
	}

	public void setContents(ArrayList<ContentObject> contents)
	{
		this.contents = contents;
		if(contents == null)
		{
			// A null list clears the loader's cache and drops it, so getView skips image loading
			// until contents are set again.
			if(imageLoader != null)
				imageLoader.clearCache();
			imageLoader = null;

			((TextView)headerView.findViewById(R.id.uploaddetailall_count)).setText("0");
		}
		else
		{
			if(imageLoader == null)
				imageLoader = new ImageLoader();

			TextView tv = ((TextView)headerView.findViewById(R.id.uploaddetailall_count));
			tv.setText(contents.size() + "");
		}

		notifyDataSetChanged();
	}

	public void setFilter(ContentFilter filter)
	{
		this.filter = filter;
	}

	@Override
	public int getCount()
	{
		int result = 0;
		if(contents != null)
			result = contents.size();

		// One extra position for the header; a null or empty list yields only the header.
		return result == 0 ? 1 : result + 1;
	}

	public ContentObject getContent(int position)
	{
		if(contents != null && position < contents.size())
			return contents.get(position);

		return null;
	}

	@Override
	public long getItemId(int i)
	{
		return 0;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent)
	{
		View result;
		if(position == 0)
		{
			if(filter != null)
			{
				if (filter.accept(null))
					headerView.setBackgroundColor(context.getResources().getColor(R.color.notification));
				else
					headerView.setBackgroundColor(context.getResources().getColor(R.color.lightgrey));
			}

			result = headerView;
		}
		else
		{
			// Positions past 0 exist only when getCount exceeded 1, which needs a non-empty list.
			ContentObject content = contents.get(position - 1);
			UploadItemView innerView;

			if (contentView instanceof UploadItemView)
			{
				innerView = (UploadItemView) contentView;
			}
			else
			{
				innerView = new UploadItemView(context);
				innerView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth + UIUtils.dpToPx(16)));
			}

			ImageView imageView = innerView.getImage();
			innerView.setVideo(content.isVideo());

			if(imageLoader != null)
			{
				// The placeholder goes first so a recycled cell does not show its previous image
				// while the new one loads.
				imageView.setImageResource(R.drawable.nd_ic_menu_media);
				imageLoader.display(content, imageView, columnWidth, false);
			}

			if(filter != null)
			{
				if (filter.accept(content))
				{
					innerView.setSelected(true);
				}
				else
					innerView.setSelected(false);
			}

			result = innerView;
		}

		return result;
	}
}

/*
 * Shows the drawables of ProfileLookups.emptyIntsC as a grid of 60 dp square image cells, one cell
 * per array entry in array order. Items expose no data object and no id.
 */
package at.meldalin.quatscha.util.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import at.meldalin.quatscha.common.ProfileLookups;
import at.meldalin.quatscha.util.UIUtils;

public class IconGridAdapter extends BaseAdapter {
	private Context context;
	private int size;

	public IconGridAdapter(Context context) {
		this.context = context;
		// The 60 dp edge is converted to pixels once and reused for every new cell.
		this.size = UIUtils.dpToPx(60);
	}

	@Override
	public int getCount() {
		return ProfileLookups.emptyIntsC.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = null;
		if (convertView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The cell mirrors its parent's pressed and selected state, so the grid's selection is
			// drawn through the image.
			imageView.setDuplicateParentStateEnabled(true);
			imageView.setBackgroundResource(android.R.color.transparent);
		} else {
			// Any non-null convert view is cast to ImageView, so the grid must only hand back
			// cells built here.
			imageView = (ImageView) convertView;
		}

		imageView.setImageResource(ProfileLookups.emptyIntsC[position]);

		return imageView;

	}
}

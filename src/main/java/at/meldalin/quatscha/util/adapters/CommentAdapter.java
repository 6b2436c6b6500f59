/*
 * Supplies comment rows to an Android list. Each row is a CommentItemView, reused when the list
 * hands one back, and bound to its comment together with the adapter's click listener and
 * showActions flag. setComments replaces the data and asks for a redraw, while the listener and
 * flag are only read when a row is bound.
 */
package at.meldalin.quatscha.util.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import at.meldalin.quatscha.entities.UGCComment;
import at.meldalin.quatscha.views.CommentItemView;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Created on the thread that builds the adapter, this one Handler is given to every new
	 * CommentItemView.
	 */
	private Handler handler = new Handler();
	private ArrayList<UGCComment> comments;
	private View.OnClickListener clickListener;
	private boolean showActions;
	
	public CommentAdapter(Context context) {
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return comments == null ? 0 : comments.size();
	}

	@Override
	public Object getItem(int position) {
		return getComment(position);
	}

	public void setComments(ArrayList<UGCComment> comments) {
		if (comments == null) {
			this.comments = null;
		} else {
			// A copy is kept, so edits to the caller's list after this call stay invisible until
			// setComments runs again.
			this.comments = new ArrayList<UGCComment>(comments);
		}
		notifyDataSetChanged();
	}
	
	public UGCComment getComment(int position) {
		return comments == null ? null : comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UGCComment comment = comments.get(position);
		
		CommentItemView returner;
		
		if (convertView instanceof CommentItemView) {
			returner = (CommentItemView)convertView;
		} else {
			returner = new CommentItemView(context, handler);
		}
		
		returner.bind(comment, clickListener, showActions);
		
		return returner;
	}

	/**
	 * No redraw is requested; the new listener reaches rows only as getView binds them again, as
	 * does the flag set below.
	 */
	public void setClickListener(View.OnClickListener listener) {
		this.clickListener = listener;
	}

	public void setShowActions(boolean showActions) {
		this.showActions = showActions;
	}
}

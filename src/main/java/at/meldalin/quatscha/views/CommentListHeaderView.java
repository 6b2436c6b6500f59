/*
 * Header for a comment list: a plural-aware comment count and an optional load button whose click
 * is handled by the caller.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;

public class CommentListHeaderView extends RelativeLayout {

	private TextView commentCount;
	private View loadContainer;
	
	public CommentListHeaderView(Context context) {
		super(context);
		init(context);
	}

	
	
	public void init(Context context) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View cont = layoutInflater.inflate(R.layout.view_commentlistheader, this);

		commentCount = (TextView)cont.findViewById(R.id.commentlistheader_commentcount);
		loadContainer = cont.findViewById(R.id.commentlistheader_loadcontainer);
	}
	
	public void setData(int countOfComments) {
		// The count serves both as the plural quantity and as the format argument, so one number
		// picks the text form and is printed in it.
		commentCount.setText(getResources().getQuantityString(R.plurals.commentlist_commentcount, countOfComments, countOfComments));
	}

	/**
	 * The listener is attached only when the button is made visible; hiding it leaves any earlier
	 * listener on the hidden container.
	 */
	public void setLoadButton(boolean visible, OnClickListener onClickListener) {
		if(visible) {
			loadContainer.setVisibility(View.VISIBLE);
			loadContainer.setOnClickListener(onClickListener);
		} else {
			loadContainer.setVisibility(View.GONE);
		}
	}
	
}

package at.meldalin.quatscha.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;

public class LeftDrawerItemView extends RelativeLayout {

	public LeftDrawerItemView(Context context) {
		this(context, null);
	}

	public LeftDrawerItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LeftDrawerItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Indices 0, 1 and 2 below must match the attribute order in
		// R.styleable.LeftDrawerItem.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LeftDrawerItem, 0, 0);
		String text;
		Drawable img;
		int colorRes;
		try {
			text = a.getString(2);
			img = a.getDrawable(0);
			colorRes = a.getColor(1, getResources().getColor(R.color.darkgrey));
		} finally {
			// Recycled in finally so the TypedArray is returned even if a read throws.
			a.recycle();
		}

		setClickable(true);
		setFocusable(true);
		LayoutInflater inflater = LayoutInflater.from(context);
		View _this = inflater.inflate(R.layout.view_leftdrawer_item, this);
		_this.setBackgroundResource(R.drawable.nd_drawer_selector);
		((ImageView) _this.findViewById(R.id.leftdrawer_img)).setImageDrawable(img);
		((TextView) _this.findViewById(R.id.leftdrawer_text)).setText(text);
		final TextView counter = (TextView) _this.findViewById(R.id.leftdrawer_new);
		((GradientDrawable)counter.getBackground()).setColor(colorRes);
		counter.setVisibility( INVISIBLE );
	}

	@SuppressLint("SetTextI18n")
	public void setCounter(int iNew) {
		TextView counter = (TextView) findViewById(R.id.leftdrawer_new);
		counter.setText("" + iNew);
		counter.setVisibility(iNew > 0 ? VISIBLE : INVISIBLE);
	}
}

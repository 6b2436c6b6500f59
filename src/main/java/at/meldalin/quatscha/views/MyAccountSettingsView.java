/*
 * A vertical two-line settings row. It inflates view_myaccountsettings into itself and offers
 * setters that fill its title and value text views from string resources or plain strings.
 */
package at.meldalin.quatscha.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;

public class MyAccountSettingsView extends LinearLayout {

	private TextView titleView;
	private TextView valueView;
	
	public MyAccountSettingsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@TargetApi(11)
	public MyAccountSettingsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Both constructors call this. Orientation, bottom padding and background are set before the
	 * layout's children are inflated into this view.
	 */
	public void init(Context ct) {
		setOrientation(LinearLayout.VERTICAL);
		setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.element_margin_half));
		setBackgroundResource(R.drawable.selectlang_background);
		LayoutInflater inflater = LayoutInflater.from(ct);
		View mainView = inflater.inflate(R.layout.view_myaccountsettings, this);
		titleView = (TextView) mainView.findViewById(R.id.mas_title);
		valueView = (TextView) mainView.findViewById(R.id.mas_value);
	}
	
	/**
	 * Both arguments are string resource ids, not plain values.
	 */
	public void setTitleAndValueRes(int title, int value) {
		titleView.setText(title);
		valueView.setText(value);
	}
	
	public void setTitleAndValue(String title, String value) {
		titleView.setText(title);
		valueView.setText(value);
	}
}

/*
 * Placeholder for an empty profile section: a message plus a button with an icon on its left,
 * where a tap on the button or anywhere on the view runs the same listener.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;

public class EmptyProfileView extends LinearLayout {

	public EmptyProfileView(Context context, String text, String link, OnClickListener clickListener, int icon) {
		super(context);
		setOrientation(VERTICAL);
		setClickable(true);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.view_profileempty, this);
		
		TextView textView = (TextView)view.findViewById(R.id.profileempty_text);
		Button btn = (Button)view.findViewById(R.id.profileempty_click);

		textView.setText(text);
		// icon is a drawable resource id; 0 leaves the button without an icon.
		btn.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		btn.setText(link);

		setOnClickListener(clickListener);
		btn.setOnClickListener(clickListener);
	}

}

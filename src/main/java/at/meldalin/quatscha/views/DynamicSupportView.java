/*
 * Support button view with a main text and an action text, each set from a string resource.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;

public class DynamicSupportView extends LinearLayout {

	private TextView buttonText;
	private TextView actionText;
	
	public DynamicSupportView(Context context) {
		super(context);
		init(context);
	}
	
	
	public void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// inflate with a root returns that root, so dynSupport is this view and the vertical
		// orientation applies to it.
		LinearLayout dynSupport = (LinearLayout) inflater.inflate(R.layout.view_dynamic_support, this);
		dynSupport.setOrientation(LinearLayout.VERTICAL);
		
		buttonText = (TextView)dynSupport.findViewById(R.id.dynamicsupport_button_text);
		actionText = (TextView)dynSupport.findViewById(R.id.dynamicsupport_button_actiontext);
	}

	public void setButtonTexts(int buttonTextRes, int actionTextRes) {
		buttonText.setText(buttonTextRes);
		actionText.setText(actionTextRes);
	}
}

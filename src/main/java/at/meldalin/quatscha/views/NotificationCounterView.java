/*
 * Adds nothing to RelativeLayout; its only constructor takes the context and attribute set that
 * layout inflation supplies.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class NotificationCounterView extends RelativeLayout {

	public NotificationCounterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}

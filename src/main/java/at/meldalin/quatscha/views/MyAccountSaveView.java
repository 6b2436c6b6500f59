/*
 * A RelativeLayout with no behavior of its own, constructible only with XML attributes.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MyAccountSaveView extends RelativeLayout {

    public MyAccountSaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * EditText that reports the back key through onKeyPreIme, which sees the key before the input
 * method uses it, for example to close the soft keyboard.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextCallbackView extends EditText {

    private EditTextCallback callback;

    public interface EditTextCallback {
        void onBackPressed();
    }

    public EditTextCallbackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditTextCallbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextCallbackView(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the key release fires the callback, so one back press calls it once rather than
            // on both down and up.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (callback != null) {
                    callback.onBackPressed();
                }
            }
        }

        // The event is still passed on, so the usual back handling goes ahead; the callback cannot
        // consume it.
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * @see EditTextCallback
     */
    public void setEditTextCallback(EditTextCallback callback) {
        // Passing null removes the callback.
        this.callback = callback;
    }
}

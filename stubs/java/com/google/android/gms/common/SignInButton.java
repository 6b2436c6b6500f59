// Stand-in for Google Play services (com.google.android.gms.common.SignInButton): a plain button that
// hands its clicks to the listener set on it.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.common.api.Scope;

public final class SignInButton extends FrameLayout implements View.OnClickListener {

    public static final int SIZE_STANDARD = 0;
    public static final int SIZE_WIDE = 1;
    public static final int SIZE_ICON_ONLY = 2;
    public static final int COLOR_DARK = 0;
    public static final int COLOR_LIGHT = 1;
    public static final int COLOR_AUTO = 2;

    private int size = SIZE_STANDARD;
    private int colorScheme = COLOR_AUTO;
    private Scope[] scopes;
    private View.OnClickListener listener;
    private final Button button;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        button = new Button(context);
        button.setText("Google");
        button.setOnClickListener(this);
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Size, color scheme and scopes are only stored here and never change the plain button's look,
     * unlike the real button, which restyles itself to match them.
     */
    public void setSize(int buttonSize) {
        this.size = buttonSize;
    }

    public void setColorScheme(int colorScheme) {
        this.colorScheme = colorScheme;
    }

    public void setScopes(Scope[] scopes) {
        this.scopes = scopes;
    }

    public void setStyle(int buttonSize, int colorScheme) {
        setSize(buttonSize);
        setColorScheme(colorScheme);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        if (listener != null) {
            listener.onClick(this);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        performClick();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        button.setEnabled(enabled);
    }
}

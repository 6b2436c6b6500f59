// Stand-in for the Facebook SDK (com.facebook.login.widget.LoginButton): a plain button whose click
// runs the stand-in login (StandInFacebookLogin) with the read permissions set on it.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {

    private final List<String> readPermissions = new ArrayList<>();
    private android.support.v4.app.Fragment supportFragment;
    private android.app.Fragment nativeFragment;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (getText() == null || getText().length() == 0) {
            setText("Facebook");
        }
        // Calling setOnClickListener later replaces this login listener, unlike the SDK, which
        // keeps logging in and also runs the app's listener.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (supportFragment != null) {
                    LoginManager.getInstance().logInWithReadPermissions(supportFragment, readPermissions);
                } else {
                    // Without a fragment this passes a null activity; the SDK uses the button's
                    // activity.
                    LoginManager.getInstance().logInWithReadPermissions(nativeFragment != null ? nativeFragment.getActivity() : null, readPermissions);
                }
            }
        });
    }

    public void setReadPermissions(String... permissions) {
        setReadPermissions(Arrays.asList(permissions));
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions.clear();
        readPermissions.addAll(permissions);
    }

    public void setFragment(android.support.v4.app.Fragment fragment) {
        this.supportFragment = fragment;
    }

    public void setFragment(android.app.Fragment fragment) {
        this.nativeFragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }
}

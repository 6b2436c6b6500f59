// Stand-in for the Facebook SDK (com.facebook.login.LoginManager); the login itself is
// StandInFacebookLogin (an identity handed by a test, no Facebook check).
package com.facebook.login;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.StandInFacebookLogin;

import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;
    private CallbackManager callbackManager;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        StandInFacebookLogin.registerCallback(callbackManager, callback);
    }

    /**
     * Ignores the activity and hands the permissions to StandInFacebookLogin, unlike the SDK,
     * which opens its login screen from the activity.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        StandInFacebookLogin.logIn(callbackManager, permissions);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        StandInFacebookLogin.logIn(callbackManager, permissions);
    }

    public void logOut() {
        StandInFacebookLogin.logOut();
    }
}

// Stand-in for the Facebook login service behind the Facebook SDK (no part of the real SDK): there is
// no Facebook account check here. A test hands the identity the next login returns with
// setNextUser(userId, token, profile); a login (LoginButton click or
// LoginManager.logInWithReadPermissions) then makes that user's AccessToken current and reports
// onSuccess to the registered callback, and GraphRequest answers "me" from the handed profile.
// Without a handed identity the login reports onCancel.
package com.facebook;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginResult;

import org.json.JSONObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class StandInFacebookLogin {

    private static String nextUserId;
    private static String nextToken;
    private static JSONObject nextProfile;

    private static String signedInToken;
    private static JSONObject signedInProfile;

    private StandInFacebookLogin() {
    }

    /** Test hook: the user the next login returns; profile holds the Graph "me" fields (id, name, email, ...). */
    public static synchronized void setNextUser(String userId, String token, JSONObject profile) {
        nextUserId = userId;
        nextToken = token;
        nextProfile = profile;
    }

    /** Test hook: no identity; the next login is cancelled. */
    public static synchronized void clearNextUser() {
        nextUserId = null;
        nextToken = null;
        nextProfile = null;
    }

    static synchronized JSONObject profileFor(AccessToken token) {
        if (token == null || signedInToken == null || !signedInToken.equals(token.getToken())
                || token != AccessToken.getCurrentAccessToken()) {
            return null;
        }
        return signedInProfile;
    }

    /** Runs a login with the handed identity and reports it to the callback registered with the manager. */
    public static void logIn(final CallbackManager callbackManager, final Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FacebookCallback<LoginResult> callback = callbackManager instanceof Manager ? ((Manager) callbackManager).callback : null;
                AccessToken token = null;
                synchronized (StandInFacebookLogin.class) {
                    if (nextUserId != null && nextToken != null) {
                        Set<String> granted = new HashSet<>();
                        if (permissions != null) {
                            granted.addAll(permissions);
                        }
                        token = new AccessToken(nextToken, "standin", nextUserId, granted);
                        signedInToken = nextToken;
                        signedInProfile = nextProfile != null ? nextProfile : new JSONObject();
                        clearNextUser();
                    }
                }
                if (token == null) {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    return;
                }
                AccessToken.setCurrentAccessToken(token);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(token, token.getPermissions(), new HashSet<String>()));
                }
            }
        });
    }

    public static synchronized void logOut() {
        signedInToken = null;
        signedInProfile = null;
        AccessToken.setCurrentAccessToken(null);
    }

    public static void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        if (callbackManager instanceof Manager) {
            ((Manager) callbackManager).callback = callback;
        }
    }

    static final class Manager implements CallbackManager {
        FacebookCallback<LoginResult> callback;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            return false;
        }
    }
}

// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.Auth).
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.StandInGoogleSignIn;
import com.google.android.gms.common.api.Api;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    /**
     * Backed by StandInGoogleSignIn, so accounts come from tests, not Google.
     */
    public static final GoogleSignInApi GoogleSignInApi = StandInGoogleSignIn.API;

    private Auth() {
    }
}

// Stand-in for the Google sign-in service of Play services (no part of the real library): there is
// no Google account check here. A test hands the identity that the next sign-in returns with
// setNextAccount(...); getSignInResultFromIntent then answers success with that account and
// consumes it. Without a handed identity, or when the sign-in activity returned no result intent
// (cancelled), the sign-in fails as cancelled (status 12501).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class StandInGoogleSignIn {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount nextAccount;

    private StandInGoogleSignIn() {
    }

    /** Test hook: the account the next sign-in returns. */
    public static synchronized void setNextAccount(String id, String idToken, String email, String displayName) {
        nextAccount = new GoogleSignInAccount(id, idToken, email, displayName);
    }

    /** Test hook: no identity; the next sign-in fails as cancelled. */
    public static synchronized void clearNextAccount() {
        nextAccount = null;
    }

    private static synchronized GoogleSignInAccount takeNextAccount() {
        GoogleSignInAccount a = nextAccount;
        nextAccount = null;
        return a;
    }

    public static final GoogleSignInApi API = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            GoogleSignInAccount account = takeNextAccount();
            if (data == null || account == null) {
                return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
            }
            return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
        }
    };
}

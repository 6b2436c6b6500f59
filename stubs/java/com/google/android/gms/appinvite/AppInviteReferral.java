// Stand-in for Google Play services App Invites (com.google.android.gms.appinvite.AppInviteReferral):
// reads the referral an invited install was opened with from the intent's referral bundle.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.os.Bundle;

public class AppInviteReferral {

    static final String EXTRA_REFERRAL_BUNDLE = "com.google.android.gms.appinvite.REFERRAL_BUNDLE";
    static final String KEY_INVITATION_ID = "com.google.android.gms.appinvite.INVITATION_ID";
    static final String KEY_DEEP_LINK = "com.google.android.gms.appinvite.DEEP_LINK";

    private AppInviteReferral() {
    }

    private static Bundle referral(Intent intent) {
        return intent == null ? null : intent.getBundleExtra(EXTRA_REFERRAL_BUNDLE);
    }

    public static boolean hasReferral(Intent referralIntent) {
        return referral(referralIntent) != null;
    }

    public static String getInvitationId(Intent referralIntent) {
        Bundle b = referral(referralIntent);
        return b == null ? null : b.getString(KEY_INVITATION_ID);
    }

    public static String getDeepLink(Intent referralIntent) {
        Bundle b = referral(referralIntent);
        return b == null ? null : b.getString(KEY_DEEP_LINK);
    }

    public static Intent addReferralDataToIntent(String invitationId, String deepLink, Intent referralIntent) {
        Bundle b = new Bundle();
        b.putString(KEY_INVITATION_ID, invitationId);
        b.putString(KEY_DEEP_LINK, deepLink);
        return referralIntent.putExtra(EXTRA_REFERRAL_BUNDLE, b);
    }
}

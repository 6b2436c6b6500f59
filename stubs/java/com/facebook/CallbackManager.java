// Stand-in for the Facebook SDK (com.facebook.CallbackManager). The stand-in login completes without
// an activity round trip, so onActivityResult never has a pending login result to consume; the
// manager only keeps the login callback registered with it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new StandInFacebookLogin.Manager();
        }
    }
}

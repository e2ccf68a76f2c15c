/* Stand-in for the Facebook SDK sign-in (a sign-in service, not rebuilt): called members only. Nobody is signed in unless a test signs an account in with AccessToken.setCurrentAccessToken. */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}

/* Stand-in for the Facebook SDK sign-in (a sign-in service, not rebuilt): called members only. Nobody is signed in unless a test signs an account in with AccessToken.setCurrentAccessToken. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}

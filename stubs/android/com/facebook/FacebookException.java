/* Stand-in for the Facebook SDK sign-in (a sign-in service, not rebuilt): called members only. Nobody is signed in unless a test signs an account in with AccessToken.setCurrentAccessToken. */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}

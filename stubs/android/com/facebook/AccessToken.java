/* Stand-in for the Facebook SDK sign-in (a sign-in service, not rebuilt): called members only. Nobody is signed in unless a test signs an account in with AccessToken.setCurrentAccessToken. */
package com.facebook;

import org.json.JSONObject;

/** A signed-in account: its token and the fields that the me request returns for it. */
public class AccessToken {
    private static AccessToken current;
    private final String token;
    private final JSONObject me;

    public AccessToken(String token, JSONObject me) {
        this.token = token;
        this.me = me;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    JSONObject getMe() {
        return me;
    }

    @Override
    public String toString() {
        return "{AccessToken token:" + token + "}";
    }
}

/* Stand-in for the Facebook SDK sign-in (a sign-in service, not rebuilt): called members only. Nobody is signed in unless a test signs an account in with AccessToken.setCurrentAccessToken. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/** The me request: the signed-in account's fields named in "fields", answered on the main looper. */
public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject object = null;
                if (accessToken != null && accessToken.getMe() != null) {
                    object = new JSONObject();
                    for (String field : parameters.getString("fields", "id").split(",")) {
                        String name = field.split("\\.")[0].trim();
                        try {
                            object.putOpt(name, accessToken.getMe().opt(name));
                        } catch (JSONException e) {
                            throw new FacebookException(e.toString());
                        }
                    }
                }
                callback.onCompleted(object, new GraphResponse(object));
            }
        });
    }
}

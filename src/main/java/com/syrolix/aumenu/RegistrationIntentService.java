package com.syrolix.aumenu;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets this device's messaging token from Play services and sends it to the server with the
 * current user, if any.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(getPackageName(), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            AuMenuApp app = (AuMenuApp) getApplication();
            app.updateTokenOnServer(app.getCurrentUser(), token);
        } catch (Exception e) {
            Log.e("HYPERD", "Exception Registration : " + e.toString());
        }
    }
}

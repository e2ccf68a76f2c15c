/* Stand-in for Google Play services (the host app on a device; not served): called members only. */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    /** The scope under which InstanceID gives a messaging token. */
    public static final String INSTANCE_ID_SCOPE = "GCM";
}

/* Stand-in for Google Play services (the host app on a device; not served): called members only. */
package com.google.android.gms.common.api;

public final class Api {
    public Api() {
    }
}

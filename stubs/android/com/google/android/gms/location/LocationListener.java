/* Stand-in for Google Play services (the host app on a device; not served): called members only. */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}

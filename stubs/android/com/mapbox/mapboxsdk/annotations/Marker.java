/* Stand-in for the Mapbox map SDK (its native renderer cannot load under Robolectric): called members only. */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

/** A point on the map with an icon, anchored at the middle of the icon's bottom edge. */
public class Marker {
    private static long nextId = 0;
    private final long id;
    private LatLng position;
    private final Icon icon;

    public Marker(MarkerOptions options) {
        synchronized (Marker.class) {
            id = nextId++;
        }
        position = options.position;
        icon = options.icon;
    }

    public long getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public Icon getIcon() {
        return icon;
    }
}

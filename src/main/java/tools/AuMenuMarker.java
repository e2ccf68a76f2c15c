/*
 * Pairs a Mapbox map marker with the JSON object of the establishment it stands for, so
 * marker-handling code can get back to that establishment's data.
 */
package tools;

import com.mapbox.mapboxsdk.annotations.Marker;

import org.json.JSONObject;

public class AuMenuMarker {
    private Marker marker;
    private JSONObject establishment;

    public AuMenuMarker(Marker v_marker, JSONObject v_establishment) {
        marker = v_marker;
        establishment = v_establishment;
    }

    public Marker getMarker() {
        return marker;
    }

    public JSONObject getEstablishment() {
        return establishment;
    }
}

package com.syrolix.aumenu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import aumenuserver.AuMenuServer;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (README): the replacement server of stubs/, then the app's launcher activity run by
 * its host, Robolectric. Prints each marker that the map shows and the establishment that a tap on
 * it opens in the sidebar. Not a test: the test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AuMenuStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AuMenuStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AuMenuServer server = AuMenuServer.start(new File(System.getProperty("aumenu.data", "stubs/server/aumenu-data.json")), Integer.getInteger("aumenu.port", 0));
        AuMenuApp app = (AuMenuApp) RuntimeEnvironment.getApplication();
        app.url_base = server.baseUrl();
        System.out.println("AuMenu server at " + server.baseUrl());
        MapScreen screen = launch(app).get();
        // The position marker comes first; one more marker per establishment follows as its icon loads.
        int features = new org.json.JSONObject(new String(new java.net.URL(server.baseUrl() + app.url_geojson).openStream().readAllBytes(), "UTF-8")).getJSONArray("features").length();
        while (map(screen) == null || map(screen).getMarkers().size() < features + 1) {
            idle();
        }
        List<Marker> markers = map(screen).getMarkers();
        for (Marker marker : markers.subList(1, markers.size())) {
            tap(screen, marker);
            TextView name = screen.findViewById(R.id.establishmentName);
            while (screen.findViewById(R.id.sidebar).getVisibility() != View.VISIBLE || name.getText().length() == 0) {
                idle();
            }
            System.out.println("Marker at " + marker.getPosition().getLatitude() + ", " + marker.getPosition().getLongitude() + ": " + name.getText());
            screen.findViewById(R.id.header_btn_close).performClick();
        }
        server.stop();
    }

    /** Starts the activity that the manifest names as launcher, as the host does. */
    @SuppressWarnings("unchecked")
    public static ActivityController<MapScreen> launch(AuMenuApp app) throws ClassNotFoundException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<MapScreen> type = (Class<MapScreen>) Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(type, launcher).setup();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /** The map of the screen's MapView, once it is ready. */
    public static MapboxMap map(MapScreen screen) {
        final MapboxMap[] map = new MapboxMap[1];
        ((MapView) screen.findViewById(R.id.mapview)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Pans the map onto the marker at zoom 17 and taps it there, as a finger would. */
    public static void tap(MapScreen screen, Marker marker) {
        MapView view = screen.findViewById(R.id.mapview);
        MapboxMap map = map(screen);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(marker.getPosition()).zoom(17).build()));
        PointF point = map.getProjection().toScreenLocation(marker.getPosition());
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y - 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y - 1, 0));
    }
}

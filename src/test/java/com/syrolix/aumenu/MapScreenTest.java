/*
 * Covers the map screen: one scaled marker per establishment, retries after a failed load,
 * locating the device and asking for the location permission, the marker sidebar and how it
 * closes, and asking for an update. Marker 0 is the device's position marker, so the establishment
 * markers are read from subList(1, 4). Timing rules are checked by moving the main looper's clock
 * with idleFor while a second local server from otherServer counts the requests it gets.
 */
package com.syrolix.aumenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import aumenuserver.AuMenuServer;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import establishment.EstablishmentBottlesFragment;
import establishment.EstablishmentDetailsFragment;
import establishment.EstablishmentFoodsFragment;
import establishment.EstablishmentLinesFragment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/** J1 to J3 and J5: the map, locating the device, a marker's sidebar, asking for an update. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest extends ServerTestSupport {

    @Test
    public void mapShowsOneScaledMarkerPerEstablishment() throws Exception {
        MapScreen screen = mapWithMarkers();
        List<Marker> markers = AuMenuStart.map(screen).getMarkers();
        double[][] places = {{46.8123, -71.2145}, {46.8160, -71.2030}, {46.7520, -71.3420}};
        int found = 0;
        // Skips marker 0, the position marker.
        for (Marker marker : markers.subList(1, 4)) {
            for (double[] place : places) {
                // Coordinates are compared with ==, so each marker must carry exactly the position
                // from the server's data.
                if (marker.getPosition().getLatitude() == place[0] && marker.getPosition().getLongitude() == place[1]) {
                    found++;
                }
            }
            // the 80x80 icon joined onto the 100x120 aumenu_marker, scaled by scaledDensity / 4
            float scale = screen.getResources().getDisplayMetrics().scaledDensity / 4;
            // Worked example: at a scaledDensity of 1, scale is 0.25, so the icon must be 25 wide
            // (100 x 0.25) and 30 high (120 x 0.25).
            assertEquals(Math.round(100 * scale), marker.getIcon().getBitmap().getWidth());
            assertEquals(Math.round(120 * scale), marker.getIcon().getBitmap().getHeight());
        }
        // Each of the three places is matched by exactly one marker.
        assertEquals(3, found);
        // The loading dialog must be closed once the markers are in.
        assertTrue(!((ProgressDialog) latestDialog()).isShowing());
    }

    /**
     * calls counts every request that reaches the failing servers; requests sent to the live
     * server are not counted.
     */
    @Test
    public void failedLoadSaysSoAndTriesAgainFiveSecondsLater() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        String live = app.url_base;
        // Every request here gets a 503 with a JSON body.
        app.url_base = otherServer(exchange -> {
            calls.incrementAndGet();
            AuMenuServer.send(exchange, 503, "application/json", "{\"response\":false}".getBytes(StandardCharsets.UTF_8));
        });
        MapScreen screen = launchMapScreen().get();
        ProgressDialog progress = (ProgressDialog) latestDialog();
        // After a failed load, the progress dialog switches to the long loading message.
        waitFor("long message", () -> screen.getString(R.string.loading_msg_long).contentEquals(shadowOf(progress).getMessage()));
        // A second of looper clock passes and the failing server has still seen only the first
        // request.
        aboutASecond();
        assertEquals("no retry within a second", 1, calls.get());
        // With the live server back, four more seconds bring the clock past the five-second retry,
        // which goes to the live server and loads the four markers without adding to calls.
        app.url_base = live;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor("markers after a retry", () -> AuMenuStart.map(screen).getMarkers().size() == 4);
        assertTrue(!progress.isShowing());

        // From here every request gets a 502 HTML page that is not JSON.
        app.url_base = otherServer(exchange -> {
            calls.incrementAndGet();
            answerErrorPage(exchange);
        });
        // The sidebar request for the tapped marker is the second counted call.
        AuMenuStart.tap(screen, AuMenuStart.map(screen).getMarkers().get(1));
        ProgressDialog sidebarLoading = (ProgressDialog) latestDialog();
        waitFor("sidebar answered", () -> !sidebarLoading.isShowing());
        // A fresh map screen's load of the markers meets the error page, which is the third call,
        // and it must show the long message as a 503 does.
        ActivityController<MapScreen> closing = launchMapScreen();
        ProgressDialog again = (ProgressDialog) latestDialog();
        waitFor("long message after an error page", () -> screen.getString(R.string.loading_msg_long).contentEquals(shadowOf(again).getMessage()));
        // Destroying that screen must dismiss its dialog and cancel its pending retry.
        closing.pause().stop().destroy();
        assertTrue("closed with the screen", !again.isShowing());
        // Six seconds of clock is past the retry delay, yet calls stays at 3: the 503, the
        // sidebar's error page and the second screen's error page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        aboutASecond();
        assertEquals("no retry after the screen is gone", 3, calls.get());
    }

    /**
     * Builds a GPS location stamped with the current wall-clock time and elapsed-realtime nanos,
     * so the simulated location carries both time fields.
     */
    private static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void locateMeMovesCameraAndPositionMarker() throws Exception {
        // The permission is granted before launch, so the screen can start location updates at
        // once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Simulated before launch, this becomes the location the screen centres on first.
        locations.simulateLocation(location(46.80, -71.22));
        MapScreen screen = launchMapScreen().get();
        MapboxMap map = AuMenuStart.map(screen);
        waitFor("camera on the last fix", () -> map.getCameraPosition().target.getLatitude() == 46.80);
        // The camera zooms to 12 on the device's position, and marker 0 moves there.
        assertEquals(12, map.getCameraPosition().zoom, 0);
        assertEquals(46.80, map.getMarkers().get(0).getPosition().getLatitude(), 0);

        // The relocate button asks for a new location; the next simulated one must move both the
        // camera and marker 0.
        screen.findViewById(R.id.btnRelocalize).performClick();
        locations.simulateLocation(location(46.85, -71.30));
        waitFor("camera on the next fix", () -> map.getCameraPosition().target.getLatitude() == 46.85);
        assertEquals(-71.30, map.getMarkers().get(0).getPosition().getLongitude(), 0);
        // Once the location has arrived, no update listener is left registered.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutPermissionAsksAndGrantingStartsUpdates() throws Exception {
        // Without ACCESS_FINE_LOCATION, launching the screen requests it.
        MapScreen screen = launchMapScreen().get();
        waitFor("permission request", () -> shadowOf(screen).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Delivers the grant as the system would, through onRequestPermissionsResult with
        // PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting shows a dialog with the permission_granted message and registers exactly one
        // location listener.
        assertEquals(screen.getString(R.string.permission_granted), text(latestDialog().getWindow().getDecorView(), android.R.id.message));
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        assertEquals(1, locations.getLocationUpdateListeners().size());
    }

    @Test
    public void markerOpensSidebarWithTabsInOrderAndCloses() throws Exception {
        MapScreen screen = mapWithMarkers();
        openSidebar(screen, 46.8123);
        View sidebar = screen.findViewById(R.id.sidebar);
        assertEquals("La Taverne du Faubourg", text(sidebar, R.id.establishmentName));
        // For this establishment the sidebar shows opening hours, the date of its last refresh and
        // the ask-for-update button; favourites stay hidden because no user is logged in.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.openHours).getVisibility());
        assertEquals("2026-12-10", text(sidebar, R.id.iconRefresh_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_ask_for_update).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnFavorites).getVisibility());
        waitFor("image", () -> ((ImageView) screen.findViewById(R.id.establishmentImage)).getBackground() != null);
        ViewPager pager = screen.findViewById(R.id.viewpager);
        establishment.AuMenuFrontPagerAdapter tabs = (establishment.AuMenuFrontPagerAdapter) pager.getAdapter();
        // tabs_order [1, 3, 2]: lines, bottles, foods, then details
        assertEquals(4, tabs.getCount());
        assertTrue(tabs.getItem(0) instanceof EstablishmentLinesFragment);
        assertTrue(tabs.getItem(1) instanceof EstablishmentBottlesFragment);
        assertTrue(tabs.getItem(2) instanceof EstablishmentFoodsFragment);
        assertTrue(tabs.getItem(3) instanceof EstablishmentDetailsFragment);

        screen.findViewById(R.id.header_btn_close).performClick();
        assertEquals(View.INVISIBLE, sidebar.getVisibility());
        assertEquals("", text(sidebar, R.id.establishmentName));
        assertEquals(View.GONE, screen.findViewById(R.id.btn_ask_for_update).getVisibility());
        assertNull(pager.getAdapter());
        assertNull(screen.findViewById(R.id.establishmentImage).getBackground());
    }

    @Test
    public void sidebarShowsFavouritesWhenLoggedInAndLeftSwipeCloses() throws Exception {
        MapScreen screen = mapWithMarkers();
        // Logging in before the tap makes the favourites button show, with a count of 0 for this
        // establishment.
        logIn();
        openSidebar(screen, 46.8160);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnFavorites).getVisibility());
        assertEquals("0", text(screen.findViewById(R.id.sidebar), R.id.btnFavorites_text));
        // no askforupdate, only taps: lines then details
        assertEquals(View.GONE, screen.findViewById(R.id.btn_ask_for_update).getVisibility());
        // Two tabs: lines and details.
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.viewpager)).getAdapter().getCount());

        // A swipe on the dark overlay goes from x 300 to x 50, 250 px to the left with 10 px of
        // vertical drift, and that alone closes and clears the sidebar.
        View dark = screen.findViewById(R.id.sidedark);
        long now = SystemClock.uptimeMillis();
        dark.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 200, 0));
        dark.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200, 205, 0));
        dark.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 50, 210, 0));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.sidebar).getVisibility());
        assertEquals("", text(screen.findViewById(R.id.sidebar), R.id.establishmentName));
    }

    @Test
    public void askForUpdateShowsServerMessage() throws Exception {
        MapScreen screen = mapWithMarkers();
        openSidebar(screen, 46.8123);
        Button ask = screen.findViewById(R.id.btn_ask_for_update);
        ask.performClick();
        // The server must have counted one update request before the dialog with the message is
        // read.
        waitFor("dialog", () -> server.updateRequests(1) == 1 && latestDialog() != null && latestDialog().isShowing()
                && latestDialog().findViewById(android.R.id.message) != null);
        // The dialog shows the server's confirmation text, which names the establishment.
        assertEquals("Votre demande de mise à jour a été envoyée à La Taverne du Faubourg.",
                text(latestDialog().getWindow().getDecorView(), android.R.id.message));
    }
}

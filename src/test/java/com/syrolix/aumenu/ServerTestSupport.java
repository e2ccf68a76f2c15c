package com.syrolix.aumenu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import aumenuserver.AuMenuServer;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the replacement server of stubs/ on a free port for each test, points the app's url_base
 * at it, and waits on the main looper for the app's answers.
 */
public abstract class ServerTestSupport {
    protected static final String EMAIL = "marie.tremblay@example.com";
    protected static final String PASSWORD = "houblon42";

    protected AuMenuServer server;
    protected AuMenuApp app;
    private final List<HttpServer> others = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = AuMenuServer.start(new File("stubs/server/aumenu-data.json"), 0);
        app = (AuMenuApp) RuntimeEnvironment.getApplication();
        app.url_base = server.baseUrl();
    }

    /**
     * The pictures still queued (AsyncTask runs them one at a time) load before the server stops:
     * a download that meets the server's stop can wait for ever and hold up every later one.
     */
    @After
    public void stopServer() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(10, TimeUnit.SECONDS);
        server.stop();
        for (HttpServer other : others) {
            other.stop(0);
        }
    }

    /** A second server on a free port, each call on a thread of its own, stopped with the test; its url_base. */
    protected String otherServer(HttpHandler handler) throws IOException {
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", handler);
        other.setExecutor(Executors.newCachedThreadPool());
        other.start();
        others.add(other);
        return "http://127.0.0.1:" + other.getAddress().getPort() + "/";
    }

    /** An error page that is not JSON, as a proxy in front of the server sends it. */
    protected static void answerErrorPage(HttpExchange exchange) throws IOException {
        AuMenuServer.send(exchange, 502, "text/html", "<html><body>Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper, 20 ms of its clock at a time, until the condition holds; fails after 15 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a second of its clock, while answers have half a second to come. */
    protected static void aboutASecond() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    protected ActivityController<MapScreen> launchMapScreen() throws Exception {
        return AuMenuStart.launch(app);
    }

    /** Starts the activity named by an intent the app started. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Launches the map, location allowed, and waits until it shows every establishment's marker. */
    protected MapScreen mapWithMarkers() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MapScreen screen = launchMapScreen().get();
        waitFor("markers", () -> AuMenuStart.map(screen) != null && AuMenuStart.map(screen).getMarkers().size() == 4);
        return screen;
    }

    /** Taps the marker at that latitude and waits for the sidebar to show its establishment. */
    protected static void openSidebar(MapScreen screen, double latitude) {
        for (Marker marker : AuMenuStart.map(screen).getMarkers().subList(1, 4)) {
            if (marker.getPosition().getLatitude() == latitude) {
                AuMenuStart.tap(screen, marker);
            }
        }
        waitFor("sidebar", () -> screen.findViewById(R.id.sidebar).getVisibility() == View.VISIBLE
                && text(screen.findViewById(R.id.sidebar), R.id.establishmentName).length() > 0);
    }

    /** Logs the shipped data file's user in, as UserNotLogged does. */
    protected void logIn() {
        Map<String, String> data = new HashMap<>();
        data.put("email", EMAIL);
        data.put("passwd", PASSWORD);
        app.validateUser(null, data);
        waitFor("user", () -> app.getCurrentUser() != null);
    }

    /** The list of that id on the screen, once it has rows. */
    protected static ListView list(Activity screen, int id) {
        waitFor("list", () -> screen.findViewById(id) != null && ((ListView) screen.findViewById(id)).getCount() > 0);
        return screen.findViewById(id);
    }

    protected static String row(ListView list, int position, int id) {
        return text(list.getAdapter().getView(position, null, list), id);
    }

    /** Clicks a row as a finger would; the activity that the click started, or null. */
    protected static Intent click(Activity screen, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(screen).getNextStartedActivity();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}

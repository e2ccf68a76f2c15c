/*
 * Runs SearchView: opened from the map's search button, it queries the server as the text changes
 * and lists beers or establishments. Picking a beer starts BeerPage and finishes the search;
 * picking an establishment finishes with result code 3, which moves the map's camera. The last
 * test holds one answer back on a second server to check that only the answer to the latest text
 * is shown.
 */
package com.syrolix.aumenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import aumenuserver.AuMenuServer;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.syrolix.aumenu.search.SearchView;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** J6: search from the map's search button. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends ServerTestSupport {

    /**
     * Waits until the first row shows the expected text, because rows from an earlier text can
     * still be in the list before the new answer arrives.
     */
    private static ListView results(SearchView search, String first) {
        ListView list = search.findViewById(R.id.listSearch);
        waitFor(first, () -> list.getCount() > 0 && first.equals(row(list, 0, R.id.searchText)));
        return list;
    }

    @Test
    public void searchOpensBeerOrMovesMapToEstablishment() throws Exception {
        MapScreen screen = mapWithMarkers();
        // The search button starts SearchView for a result with request code 2.
        screen.findViewById(R.id.btnSearch).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(2, opened.requestCode);

        SearchView search = start(opened.intent);
        ((EditText) search.findViewById(R.id.txtSearch)).setText("falaise");
        ListView beers = results(search, "IPA de la Falaise");
        // "falaise" matches one beer, listed with its brewery as the detail line.
        assertEquals(1, beers.getCount());
        assertEquals("Brasserie Cap-Rouge", row(beers, 0, R.id.searchDetail));
        Intent beer = click(search, beers, 0);
        assertEquals(BeerPage.class.getName(), beer.getComponent().getClassName());
        assertEquals(32, beer.getIntExtra("beer_id", -1));
        assertEquals(3, beer.getIntExtra("establishment_id", -1));
        // Opening a beer also finishes the search screen.
        assertTrue(search.isFinishing());

        SearchView again = start(opened.intent);
        ((EditText) again.findViewById(R.id.txtSearch)).setText("quai");
        ((RadioButton) again.findViewById(R.id.radioEstablishments)).setChecked(true);
        ListView places = results(again, "Le Resto du Quai");
        click(again, places, 0);
        assertTrue(again.isFinishing());
        // Picking an establishment finishes with result code 3, and the result is handed back to
        // the map as the system would.
        assertEquals(3, shadowOf(again).getResultCode());
        shadowOf(screen).receiveResult(opened.intent, 3, shadowOf(again).getResultIntent());
        CameraPosition camera = AuMenuStart.map(screen).getCameraPosition();
        // The camera centres on that establishment's marker position at zoom 17.
        assertEquals(46.8160, camera.target.getLatitude(), 0);
        assertEquals(-71.2030, camera.target.getLongitude(), 0);
        assertEquals(17, camera.zoom, 0);
    }

    @Test
    public void textThatMatchesNothingLeavesEmptyList() throws Exception {
        SearchView search = start(new Intent(app, SearchView.class));
        EditText text = search.findViewById(R.id.txtSearch);
        text.setText("Stout");
        results(search, "Stout du Fleuve");
        text.setText("Stoutz");
        ListView list = search.findViewById(R.id.listSearch);
        // A text with no match must empty the list, not keep the rows of the earlier text.
        waitFor("empty list", () -> list.getCount() == 0);
    }

    @Test
    public void anAnswerToAnEarlierTextThatComesLastIsDropped() throws Exception {
        String live = app.url_base;
        // Holds the answer to "Stout" until the answer to "Stoutz" has been sent.
        CountDownLatch laterAnswered = new CountDownLatch(1);
        AtomicInteger answered = new AtomicInteger();
        app.url_base = otherServer(exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            // Matches only a query parameter s equal to exactly "Stout", so "Stoutz" is not held.
            if (query.matches("(.*&)?s=Stout(&.*)?")) {
                try {
                    laterAnswered.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Rethrown as IOException, which the handler's method may throw.
                    throw new IOException(e);
                }
            }
            // Forwards the request to the live server by path and query; the path's leading slash
            // is dropped because the live URL already ends with one.
            URL url = new URL(live + exchange.getRequestURI().getPath().substring(1) + "?" + query);
            AuMenuServer.send(exchange, 200, "application/json", url.openStream().readAllBytes());
            // Sending the "Stoutz" answer releases the held one, so "Stout" is answered last.
            laterAnswered.countDown();
            answered.incrementAndGet();
        });
        SearchView search = start(new Intent(app, SearchView.class));
        EditText text = search.findViewById(R.id.txtSearch);
        text.setText("Stout");
        text.setText("Stoutz");
        // After both answers and a further second of looper time, the list must stay empty: the
        // late "Stout" rows are dropped and "Stoutz" has none.
        waitFor("both answers", () -> answered.get() == 2);
        aboutASecond();
        assertEquals(0, ((ListView) search.findViewById(R.id.listSearch)).getCount());
    }
}

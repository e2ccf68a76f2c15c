/*
 * Opens the beer page and its rating popup against the test server and checks what they show, what
 * they start and what the server records. The beer page loads details, bars, image, brewery and
 * places on tap by separate answers, so every check waits for its own part. Favourites and ratings
 * need a logged-in user, set up through the map screen and logIn. The last test reads the
 * analytics tracker's hits after a fixed path through the app.
 */
package com.syrolix.aumenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** J7 to J9 and J16: the beer page, favourites, rating a beer, screen tracking. */
@RunWith(RobolectricTestRunner.class)
public class BeerTest extends ServerTestSupport {

    /**
     * With the host's frames paused each wait runs one frame, so a layout that never settles fails
     * a wait instead of running frames without end.
     */
    @Before
    public void frameByFrame() {
        ShadowChoreographer.setPaused(true);
        // Each frame the waits run advances by this fixed delay.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(15));
    }

    /**
     * Builds the intent with the beer and establishment ids the page reads.
     */
    private BeerPage beerPage(int beer, int establishment) {
        return beerPage(new Intent(app, BeerPage.class).putExtra("beer_id", beer).putExtra("establishment_id", establishment));
    }

    private static BeerPage beerPage(Intent intent) {
        BeerPage page = Robolectric.buildActivity(BeerPage.class, intent).setup().get();
        // The page counts as loaded once its beer name view exists and holds text.
        waitFor("beer page", () -> page.findViewById(R.id.beer_name) != null && text(page.getWindow().getDecorView(), R.id.beer_name).length() > 0);
        return page;
    }

    private static String text(BeerPage page, int id) {
        return text(page.getWindow().getDecorView(), id);
    }

    @Test
    public void beerPageShowsDetailsBreweryAndPlacesOnTap() throws Exception {
        BeerPage page = beerPage(32, 3);
        assertEquals("Brasserie Cap-Rouge", text(page, R.id.establishmentName));
        assertEquals("IPA", text(page, R.id.beer_type));
        assertEquals("IPA résineuse et agrumée.", text(page, R.id.beer_description));
        assertEquals("Malt pâle, houblons Citra et Simcoe", text(page, R.id.beer_ingredients_text));
        assertEquals("houblonnée", text(page, R.id.beer_tags_text));
        // The bar widths are set only after the page has measured the canvas, so both the level
        // text and a positive width are awaited.
        waitFor("bars", () -> text(page, R.id.abv_level).length() > 0 && page.findViewById(R.id.abv_line).getLayoutParams().width > 0);
        assertEquals("6.5 %", text(page, R.id.abv_level));
        assertEquals("65.0", text(page, R.id.ibu_level));
        int canvas = page.findViewById(R.id.abv_line_canvas).getWidth();
        assertTrue(canvas > 0);
        // Bar width scales with the canvas: 6.5 % of a 16 % scale on a 320 px canvas gives
        // round(130.0) = 130 px; the SRM bar uses a 40 scale, so 8 gives 64 px.
        assertEquals(Math.round(canvas * 6.5 / 16), page.findViewById(R.id.abv_line).getLayoutParams().width);
        assertEquals(Math.round(canvas * 8 / 40.0), page.findViewById(R.id.srm_line).getLayoutParams().width);
        // Waiting for the layout to settle keeps a pending pass from changing visibility after the
        // check.
        waitFor("layout settled", () -> !page.getWindow().getDecorView().isLayoutRequested());
        // A beer with no votes hides the vote count.
        assertEquals(View.GONE, page.findViewById(R.id.beer_star_nb_votes).getVisibility());
        waitFor("beer image", () -> page.findViewById(R.id.beer_image).getBackground() != null);
        waitFor("brewery details", () -> "Microbrasserie artisanale.".equals(text(page, R.id.description)));

        ((ViewPager) page.findViewById(R.id.beer_view_pager)).setCurrentItem(2);
        waitFor("places on tap", () -> page.findViewById(R.id.listResults) != null && ((ListView) page.findViewById(R.id.listResults)).getCount() == 1);
        ListView places = page.findViewById(R.id.listResults);
        assertEquals("La Taverne du Faubourg", row(places, 0, R.id.lblText));
        // A place row opens the same beer at that place, whose page then shows the place's name.
        Intent next = click(page, places, 0);
        assertEquals(BeerPage.class.getName(), next.getComponent().getClassName());
        assertEquals(32, next.getIntExtra("beer_id", -1));
        assertEquals(1, next.getIntExtra("establishment_id", -1));
        assertEquals("La Taverne du Faubourg", text(beerPage(next), R.id.establishmentName));
    }

    @Test
    public void emptyBeerFieldsAreHidden() throws Exception {
        // Beer 33 has no image, description, ingredients, tags or IBU, so those views are hidden
        // while SRM stays shown.
        BeerPage page = beerPage(33, 3);
        waitFor("bars", () -> text(page, R.id.abv_level).length() > 0);
        assertEquals(View.GONE, page.findViewById(R.id.beer_image).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.beer_description).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.beer_ingredients).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.beer_tags).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.ibu).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.srm).getVisibility());
    }

    @Test
    public void unknownBeerLeavesAnEmptyPage() throws Exception {
        BeerPage page = Robolectric.buildActivity(BeerPage.class, new Intent(app, BeerPage.class)
                .putExtra("beer_id", 99).putExtra("establishment_id", 1)).setup().get();
        // Only the end of the loading dialog is awaited: an unknown beer leaves the name empty and
        // the pager without an adapter.
        waitFor("answer", () -> !latestDialog().isShowing());
        assertEquals("", text(page, R.id.establishmentName));
        assertEquals(null, ((ViewPager) page.findViewById(R.id.beer_view_pager)).getAdapter());
    }

    @Test
    public void errorPageOrClosingEndsTheLoadingDialogs() throws Exception {
        Intent intent = new Intent(app, BeerPage.class).putExtra("beer_id", 32).putExtra("establishment_id", 1);
        ActivityController<BeerPage> closing = Robolectric.buildActivity(BeerPage.class, intent);
        // Setup, grabbing its loading dialog and destroying the page all happen inside the
        // server's monitor; the destroy alone must close the dialog.
        synchronized (server) {
            closing.setup();
            Dialog loading = latestDialog();
            closing.pause().stop().destroy();
            assertTrue("closed with the page", !loading.isShowing());
        }
        // The answer that arrives after the block still fills the destroyed page's name.
        waitFor("late answer", () -> text(closing.get(), R.id.establishmentName).length() > 0);

        BeerPage page = beerPage(32, 1);
        Dialog pageLoading = latestDialog();
        // From here requests go to a server that answers with an error page; moving to the places
        // tab must still end its loading dialog.
        app.url_base = otherServer(ServerTestSupport::answerErrorPage);
        ((ViewPager) page.findViewById(R.id.beer_view_pager)).setCurrentItem(2);
        waitFor("places on tap answered", () -> latestDialog() != pageLoading && !latestDialog().isShowing());
        // A page opened against the failing server ends its loading dialog and leaves the name
        // empty.
        BeerPage failed = Robolectric.buildActivity(BeerPage.class, intent).setup().get();
        Dialog failedLoading = latestDialog();
        waitFor("beer page answered", () -> !failedLoading.isShowing());
        assertEquals("", text(failed, R.id.establishmentName));
    }

    private JSONArray favouriteBeers() throws Exception {
        // Reads the favourite beers of user 1 straight from the server, to check its state rather
        // than the page's.
        return new JSONArray(new String(new URL(app.url_base + app.url_user_favorites_beers + "?user_id=1").openStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void favouriteButtonsFollowTheServer() throws Exception {
        mapWithMarkers();
        logIn();
        BeerPage page = beerPage(32, 1);
        int yellow = page.getResources().getColor(R.color.yellow);
        Button establishment = page.findViewById(R.id.btnFavorites_icon);
        // The establishment button's count and colour follow the server: 0 and white, 1 and yellow
        // after a click, 0 and white after another.
        waitFor("establishment state", () -> "0".equals(text(page, R.id.btnFavorites_text)) && establishment.getCurrentTextColor() == Color.WHITE);
        establishment.performClick();
        waitFor("establishment added", () -> "1".equals(text(page, R.id.btnFavorites_text)) && establishment.getCurrentTextColor() == yellow);
        establishment.performClick();
        waitFor("establishment removed", () -> "0".equals(text(page, R.id.btnFavorites_text)) && establishment.getCurrentTextColor() == Color.WHITE);

        TextView beerIcon = page.findViewById(R.id.beer_btn_favorites_icon);
        waitFor("beer state", () -> page.getString(R.string.beer_add_to_favorite).equals(text(page, R.id.beer_btn_favorites_text)));
        page.findViewById(R.id.beer_btn_favorites).performClick();
        waitFor("beer added", () -> page.getString(R.string.beer_remove_from_favorite).equals(text(page, R.id.beer_btn_favorites_text)));
        assertEquals(yellow, beerIcon.getCurrentTextColor());
        assertEquals(32, favouriteBeers().getJSONObject(0).getInt("id"));
        // Adding the beer as a favourite leaves the establishment count at 0.
        assertEquals("0", text(page, R.id.btnFavorites_text));
        page.findViewById(R.id.beer_btn_favorites).performClick();
        waitFor("beer removed", () -> beerIcon.getCurrentTextColor() == Color.WHITE);
        assertEquals(0, favouriteBeers().length());
    }

    @Test
    public void starsAskToLogInFirst() throws Exception {
        BeerPage page = beerPage(32, 1);
        page.findViewById(R.id.beer_stars_container).performClick();
        // Without a user the stars show a login message and start nothing.
        assertEquals(page.getString(R.string.user_rating_popup_not_logged), text(latestDialog().getWindow().getDecorView(), android.R.id.message));
        assertEquals(null, shadowOf(page).getNextStartedActivity());
    }

    /**
     * Clicking the stars starts the popup with the page's beer and establishment ids and finishes
     * the page.
     */
    private BeerRatingPopup openPopup(BeerPage page) throws Exception {
        page.findViewById(R.id.beer_stars_container).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(32, intent.getIntExtra("beer_id", -1));
        assertEquals(1, intent.getIntExtra("establishment_id", -1));
        assertTrue(page.isFinishing());
        return start(intent);
    }

    @Test
    public void ratingIsSavedShownAndCounted() throws Exception {
        mapWithMarkers();
        logIn();
        BeerRatingPopup popup = openPopup(beerPage(32, 1));
        // The popup starts at 5/10 when no rating is saved.
        assertEquals("5/10", text(popup.getWindow().getDecorView(), R.id.beer_rating_txt_rating));
        ((SeekBar) popup.findViewById(R.id.beer_rating_seekBar)).setProgress(83);
        assertEquals("8/10", text(popup.getWindow().getDecorView(), R.id.beer_rating_txt_rating));
        assertTrue(popup.stars.get(7).getBackground() == popup.star_yellow && popup.stars.get(8).getBackground() == popup.star_white);
        popup.findViewById(R.id.beer_rating_btn_submit).performClick();
        waitFor("saved", popup::isFinishing);
        // Saving finishes the popup and reopens the beer page.
        Intent back = shadowOf(popup).getNextStartedActivity();
        assertEquals(BeerPage.class.getName(), back.getComponent().getClassName());

        BeerPage page = beerPage(back);
        waitFor("votes", () -> page.findViewById(R.id.beer_star_nb_votes) != null && page.findViewById(R.id.beer_star_nb_votes).getVisibility() == View.VISIBLE);
        assertEquals("1 vote(s)", text(page, R.id.beer_star_nb_votes));
        BeerRatingPopup again = openPopup(page);
        waitFor("saved rating", () -> "8/10".equals(text(again.getWindow().getDecorView(), R.id.beer_rating_txt_rating)));
        // The reopened popup shows the saved 8/10, with progress set back to 8 × 10 = 80.
        assertEquals(80, ((SeekBar) again.findViewById(R.id.beer_rating_seekBar)).getProgress());
    }

    @Test
    public void refusedRatingShowsMessageAndCancelGoesBack() throws Exception {
        mapWithMarkers();
        logIn();
        // Establishment 99 makes the server refuse the rating.
        BeerRatingPopup popup = start(new Intent(app, BeerRatingPopup.class).putExtra("beer_id", 32).putExtra("establishment_id", 99));
        popup.findViewById(R.id.beer_rating_btn_submit).performClick();
        waitFor("refusal", () -> latestDialog() != null && latestDialog().findViewById(android.R.id.message) != null
                && text(latestDialog().getWindow().getDecorView(), android.R.id.message).equals("Bière ou utilisateur inconnu."));
        // A refused rating keeps the popup open; cancel finishes it and reopens the beer page.
        assertTrue(!popup.isFinishing());
        popup.findViewById(R.id.beer_rating_btn_cancel).performClick();
        assertTrue(popup.isFinishing());
        assertEquals(BeerPage.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screenViewsReachTheTrackerWithTheirDimensions() throws Exception {
        MapScreen screen = mapWithMarkers();
        openSidebar(screen, 46.8123);
        logIn();
        beerPage(32, 1);
        Tracker tracker = app.getDefaultTracker();
        assertEquals("UA-00000000-0", tracker.getTrackingId());
        List<Map<String, String>> hits = tracker.getHits();
        // Three screen views were sent: the launch, the sidebar and the beer page.
        assertEquals(3, hits.size());
        assertEquals("app_launch", hits.get(0).get("screen"));
        assertEquals(null, hits.get(0).get("cd3"));
        assertEquals("side_view", hits.get(1).get("screen"));
        assertEquals("1", hits.get(1).get("cd3"));
        assertEquals("establishment_view", hits.get(2).get("screen"));
        assertEquals("1", hits.get(2).get("cd3"));
        // cd4 and cd5 carry the beer and establishment ids passed to beerPage(32, 1).
        assertEquals("32", hits.get(2).get("cd4"));
        assertEquals("1", hits.get(2).get("cd5"));
    }
}

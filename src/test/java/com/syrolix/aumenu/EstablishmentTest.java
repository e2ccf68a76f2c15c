/*
 * Drives the map screen against the test server, opens an establishment's sidebar by tapping its
 * marker, and checks the tab lists, the details tab's contact buttons and the standalone
 * EstablishmentPage. Each sidebar test starts from mapWithMarkers, which grants location and waits
 * for all four markers, then picks the establishment by its marker's latitude. Rows are read and
 * clicked through the list adapters with row and click, so header rows count as positions and no
 * scrolling is needed. Every wait goes through waitFor, which runs the main looper until the
 * server's answers have been applied.
 */
package com.syrolix.aumenu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import establishment.AuMenuFrontPagerAdapter;
import establishment.EstablishmentDetailsFragment;
import establishment.EstablishmentFoodsFragment;
import establishment.EstablishmentLinesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J4 and J14: an establishment's tabs, and the establishment page. */
@RunWith(RobolectricTestRunner.class)
public class EstablishmentTest extends ServerTestSupport {

    /**
     * Taps and bottles come in sections: header rows sit among the beer rows, and only rows that
     * carry a beer start an activity.
     */
    @Test
    public void tapsAndBottlesListUnderHeadersAndOpenTheirBeer() throws Exception {
        MapScreen screen = mapWithMarkers();
        openSidebar(screen, 46.8123);
        // list waits until the tab's list has at least one row, because it fills after the server
        // answers.
        ListView taps = list(screen, R.id.establishmentLinesList);
        // Six positions including headers: position 0 is the first header, 1 and 2 are its beers,
        // and 3 starts the next section.
        assertEquals(6, taps.getCount());
        assertEquals("Blondes", row(taps, 0, R.id.food_header));
        assertEquals("IPA de la Falaise", row(taps, 2, R.id.beer_name));
        assertEquals("6.5 %", row(taps, 2, R.id.abv));
        assertEquals("Foncées", row(taps, 3, R.id.food_header));
        // Clicking position 2 must start BeerPage with both the beer's id and this establishment's
        // id, 32 and 3 here.
        Intent beer = click(screen, taps, 2);
        assertEquals(BeerPage.class.getName(), beer.getComponent().getClassName());
        assertEquals(32, beer.getIntExtra("beer_id", -1));
        assertEquals(3, beer.getIntExtra("establishment_id", -1));
        // Position 5 is a tap line without a beer, so click finds no started activity and returns
        // null.
        assertNull("a line with no beer opens nothing", click(screen, taps, 5));

        ListView bottles = list(screen, R.id.establishmentBottlesList);
        assertEquals("Bières", row(bottles, 0, R.id.food_header));
        // Bottle prices are shown with two decimals.
        assertEquals("7.50", row(bottles, 1, R.id.price));
        Intent bottle = click(screen, bottles, 1);
        assertEquals(32, bottle.getIntExtra("beer_id", -1));
        assertEquals(3, bottle.getIntExtra("establishment_id", -1));
        // Position 3 of the bottles list starts nothing either.
        assertNull(click(screen, bottles, 3));
    }

    /**
     * The foods tab lists items under headers, and the details tab shows the address and three
     * contact buttons that each start their own intent.
     */
    @Test
    public void foodsAndDetailsTabs() throws Exception {
        MapScreen screen = mapWithMarkers();
        openSidebar(screen, 46.8123);
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(3);
        ListView foods = list(screen, R.id.establishmentFoodsList);
        // Four positions: the header at 2 and the dish at 3 are the rows checked here.
        assertEquals(4, foods.getCount());
        assertEquals("Plats", row(foods, 2, R.id.food_header));
        assertEquals("Burger du Faubourg", row(foods, 3, R.id.food_name));
        assertEquals("18.00", row(foods, 3, R.id.food_price));

        // The details arrive in their own request, so the test waits until the description has
        // text, reading it through the pager.
        waitFor("details", () -> screen.findViewById(R.id.description) != null && text(screen.findViewById(R.id.viewpager), R.id.description).length() > 0);
        assertEquals("120 rue Saint-Jean, Québec", text(screen.findViewById(R.id.viewpager), R.id.address));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.establishment_details_contact_line).getVisibility());

        // the phone asks for CALL_PHONE first, then calls
        screen.findViewById(R.id.establishment_img_phone).performClick();
        // Without CALL_PHONE, the first tap only asks for the permission.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(screen.getString(R.string.permission_granted), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Robolectric records the permission request as a started activity with this action, and
        // no call follows it on that tap.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen).getNextStartedActivity().getAction());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Once the permission is granted, the same tap starts ACTION_CALL with a tel: URI built
        // from the establishment's phone.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        screen.findViewById(R.id.establishment_img_phone).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:418-555-0101", call.getDataString());

        // E-mail goes through a chooser; the wrapped intent carries the address as a one-element
        // EXTRA_EMAIL array.
        screen.findViewById(R.id.establishment_img_email).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"info@taverne.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The website button opens the establishment's URL with ACTION_VIEW.
        screen.findViewById(R.id.establishment_img_link).performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://taverne.example/", browser.getDataString());
    }

    /**
     * Opens EstablishmentPage directly from an intent carrying only the establishment id, with a
     * user logged in so the favourites button shows.
     */
    @Test
    public void establishmentPageShowsHeaderFavouritesAndTabs() throws Exception {
        mapWithMarkers();
        logIn();
        EstablishmentPage page = Robolectric.buildActivity(EstablishmentPage.class,
                new Intent(app, EstablishmentPage.class).putExtra("establishment_id", 1)).setup().get();
        ViewPager pager = page.findViewById(R.id.viewpager);
        // Both the tab adapter and the favourites count come back from the server, so the test
        // waits for both before reading either.
        waitFor("page", () -> pager.getAdapter() != null && "0".equals(text(page.findViewById(R.id.btnFavorites), R.id.btnFavorites_text)));
        assertEquals("La Taverne du Faubourg", text(page.getWindow().getDecorView(), R.id.establishmentName));
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnFavorites).getVisibility());
        // The header image is downloaded after the page shows and only then set as the background.
        waitFor("image", () -> page.findViewById(R.id.establishmentImage).getBackground() != null);
        // taps and foods are flagged; details come last
        AuMenuFrontPagerAdapter tabs = (AuMenuFrontPagerAdapter) pager.getAdapter();
        // Three tabs, with no bottles tab for this establishment.
        assertEquals(3, tabs.getCount());
        assertTrue(tabs.getItem(0) instanceof EstablishmentLinesFragment);
        assertTrue(tabs.getItem(1) instanceof EstablishmentFoodsFragment);
        assertTrue(tabs.getItem(2) instanceof EstablishmentDetailsFragment);
    }

    /**
     * Contact fields that are empty or null hide their icons, and an establishment without a tab
     * order gets only the details tab.
     */
    @Test
    public void emptyContactsShowNoIconAndLinesWithoutTabsOrderGiveDetailsOnly() throws Exception {
        MapScreen screen = mapWithMarkers();
        // For the establishment at 46.8160 only lines and details exist, so index 1 is details.
        openSidebar(screen, 46.8160);
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1);
        waitFor("details", () -> screen.findViewById(R.id.description) != null && text(screen.findViewById(R.id.viewpager), R.id.description).length() > 0);
        // phone "", e-mail and website null: the line shows, its icons do not
        assertEquals(View.VISIBLE, screen.findViewById(R.id.establishment_details_contact_line).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.establishment_img_phone).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.establishment_img_email).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.establishment_img_link).getVisibility());

        // The sidebar is closed before the next marker is tapped, so openSidebar waits on the new
        // establishment's name and not the old one's.
        screen.findViewById(R.id.header_btn_close).performClick();
        openSidebar(screen, 46.7520);
        AuMenuFrontPagerAdapter tabs = (AuMenuFrontPagerAdapter) ((ViewPager) screen.findViewById(R.id.viewpager)).getAdapter();
        // Only one tab: details is added even when no other tab is ordered.
        assertEquals(1, tabs.getCount());
        assertTrue(tabs.getItem(0) instanceof EstablishmentDetailsFragment);
    }
}

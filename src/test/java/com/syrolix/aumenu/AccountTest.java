/*
 * Drives the account screens through real clicks and typed text against the test server, then
 * checks the app's current user, the map screen's user button and the server's records. Most tests
 * start from the map screen with its markers loaded and either log in through the UI or use logIn.
 * Asynchronous answers are awaited with waitFor on a named condition before asserting. Dialogs are
 * inspected through latestDialog, so several checks compare dialog identity to tell an old dialog
 * from a new one.
 */
package com.syrolix.aumenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tools.HyperFontManager;

/** J10 to J13 and J15: logging in, signing up, staying logged in, the user section, the device token. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTestSupport {

    @After
    public void signOutOfFacebook() {
        // The Facebook access token is static state; clearing it keeps a token set by one test
        // from logging in the next.
        AccessToken.setCurrentAccessToken(null);
    }

    private UserNotLogged loginScreen(MapScreen screen) throws Exception {
        // With nobody logged in, the user button opens the login activity; its intent is taken
        // from the map screen and built here.
        screen.findViewById(R.id.btnUser).performClick();
        return start(shadowOf(screen).getNextStartedActivity());
    }

    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static AlertDialog confirm() {
        // Waits until the newest dialog is a showing AlertDialog, so a dialog from an earlier step
        // is not mistaken for the confirmation.
        waitFor("confirm dialog", () -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        return (AlertDialog) latestDialog();
    }

    @Test
    public void logInChecksFieldsAndLoadsTheUser() throws Exception {
        MapScreen screen = mapWithMarkers();
        UserNotLogged login = loginScreen(screen);
        // Kept so the end of the test can tell whether any of the three login attempts left a
        // newer dialog.
        Dialog before = latestDialog();
        // First attempt: a six-character email with the real password; second: the real email with
        // a four-character password. Both are refused locally.
        type(login, R.id.login_email, "a@b.ca");
        type(login, R.id.login_password, PASSWORD);
        login.findViewById(R.id.btnLoginManual).performClick();
        type(login, R.id.login_email, EMAIL);
        type(login, R.id.login_password, "abcd");
        login.findViewById(R.id.btnLoginManual).performClick();

        type(login, R.id.login_password, PASSWORD);
        login.findViewById(R.id.btnLoginManual).performClick();
        waitFor("user", () -> app.getCurrentUser() != null && login.isFinishing());
        // The newest dialog is still the one from before the first attempt, so neither refused
        // attempt produced a dialog.
        assertTrue("too short: not sent", before == latestDialog());
        assertEquals(EMAIL, app.getCurrentUser().getEmail());
        Button btnUser = screen.findViewById(R.id.btnUser);
        // A logged-in user turns the map screen's user button yellow, and its background becomes
        // the downloaded picture.
        assertEquals(screen.getResources().getColor(R.color.yellow), btnUser.getCurrentTextColor());
        waitFor("picture", () -> btnUser.getBackground() instanceof BitmapDrawable);
        assertEquals(EMAIL, app.getCurrentlyLogged());
    }

    @Test
    public void unknownUserIsOfferedSignUpOrLoggedOut() throws Exception {
        MapScreen screen = mapWithMarkers();
        UserNotLogged login = loginScreen(screen);
        type(login, R.id.login_email, "inconnu@example.com");
        type(login, R.id.login_password, "secret99");
        login.findViewById(R.id.btnLoginManual).performClick();
        // An unknown email brings a confirmation; its positive button leads to the sign-up
        // activity.
        confirm().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // getNextStartedActivity consumes the intent it returns, so the holder keeps the one found
        // inside the lambda, which cannot assign a local variable.
        Intent[] signup = new Intent[1];
        waitFor("sign-up", () -> (signup[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(UserSignup.class.getName(), signup[0].getComponent().getClassName());

        // Saving the credentials makes the app count as logged, so the later check that isLogged
        // becomes false shows that the negative button logs out.
        app.saveLoginInformations("inconnu@example.com", "secret99");
        login.findViewById(R.id.btnLoginManual).performClick();
        waitFor("second dialog", () -> latestDialog() != null && latestDialog().isShowing());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("logged out", () -> !app.isLogged());
        // Logged out, the user button shows the plain user glyph again.
        assertEquals(screen.getString(R.string.fa_user), ((Button) screen.findViewById(R.id.btnUser)).getText().toString());
    }

    @Test
    public void lostPasswordAndFacebookButtons() throws Exception {
        MapScreen screen = mapWithMarkers();
        UserNotLogged login = loginScreen(screen);
        login.findViewById(R.id.user_not_logged_txt_lost_password).performClick();
        // The lost-password link opens an ACTION_VIEW intent, not an app screen.
        assertEquals(Intent.ACTION_VIEW, shadowOf(login).getNextStartedActivity().getAction());

        // The Facebook profile carried by the token has no gender, which both the login and
        // sign-up screens reject with the same profile error.
        JSONObject me = new JSONObject().put("id", "fb-77").put("name", "Jean Roy").put("first_name", "Jean").put("last_name", "Roy")
                .put("email", "jean.roy@example.com").put("picture", new JSONObject().put("data", new JSONObject().put("url", app.url_base + "images/photo.png")));
        AccessToken.setCurrentAccessToken(new AccessToken("token-77", me));
        login.findViewById(R.id.login_button).performClick();
        waitFor("no gender", () -> latestDialog() != null && latestDialog().isShowing()
                && login.getString(R.string.user_facebook_profile_error).equals(message(latestDialog())));
        // Held so the sign-up wait needs a different dialog; otherwise the login alert with the
        // same message would satisfy it.
        Dialog loginAlert = latestDialog();
        UserSignup signup = Robolectric.buildActivity(UserSignup.class).setup().get();
        signup.findViewById(R.id.signup_button).performClick();
        waitFor("no gender on sign-up", () -> latestDialog() != loginAlert
                && signup.getString(R.string.user_facebook_profile_error).equals(message(latestDialog())));
        assertNull(app.getCurrentUser());
        latestDialog().dismiss();

        // With a gender the profile passes; the app asks for confirmation first, and the positive
        // answer creates the user with its Facebook id.
        me.put("gender", "male");
        login.findViewById(R.id.login_button).performClick();
        confirm().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("facebook user", () -> app.getCurrentUser() != null);
        assertEquals("jean.roy@example.com", app.getCurrentUser().getEmail());
        assertEquals("fb-77", app.getCurrentUser().getFacebookID());
    }

    /**
     * Builds a fresh sign-up activity on each call, fills all six text fields with a fixed last
     * name, picks spinner item 1 and submits.
     */
    private UserSignup fill(String firstname, String email, String reemail, String passwd, String repasswd) {
        UserSignup signup = Robolectric.buildActivity(UserSignup.class).setup().get();
        type(signup, R.id.user_signup_firstname, firstname);
        type(signup, R.id.user_signup_lastname, "Roy");
        type(signup, R.id.user_signup_email, email);
        type(signup, R.id.user_signup_reemail, reemail);
        type(signup, R.id.user_signup_passwd, passwd);
        type(signup, R.id.user_signup_repasswd, repasswd);
        ((Spinner) signup.findViewById(R.id.user_signup_sex)).setSelection(1);
        signup.findViewById(R.id.btnLoginManual).performClick();
        return signup;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void signUpChecksFieldsAndCreatesTheUser() throws Exception {
        mapWithMarkers();
        fill("J", "jean.roy@example.com", "jean.roi@example.com", "abc", "abd");
        // Only the failing fields are listed, in form order, each followed by a space: "J" is too
        // short, the repeated email differs, "abc" is too short and "abd" differs.
        assertEquals("Une erreur: firstname reemail passwd repasswd ", message(latestDialog()));
        fill("Jean", "", "", "bonjour1", "bonjour1");
        // With both emails empty only email is listed, since the empty repeat still matches the
        // empty email.
        assertEquals("Une erreur: email ", message(latestDialog()));

        fill("Marie", EMAIL, EMAIL, "bonjour1", "bonjour1");
        // An email already on the server is refused by the server, whose message contains "déjà",
        // and no user is set.
        waitFor("refusal", () -> latestDialog() != null && message(latestDialog()).contains("déjà"));
        assertNull(app.getCurrentUser());

        UserSignup signup = fill("Jean", "jean.roy@example.com", "jean.roy@example.com", "bonjour1", "bonjour1");
        waitFor("new user", () -> app.getCurrentUser() != null && signup.isFinishing());
        assertEquals("jean.roy@example.com", app.getCurrentUser().getEmail());
        // Spinner item 1 from fill ends up as sex "f".
        assertEquals("f", app.getCurrentUser().getSex());
    }

    @Test
    public void nextStartLogsInAgain() throws Exception {
        // Credentials stored in the "User" preferences before launch make the map screen log in on
        // its own.
        app.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("email", EMAIL).putString("passwd", PASSWORD).commit();
        launchMapScreen();
        waitFor("user", () -> app.getCurrentUser() != null);
        assertEquals("Marie", app.getCurrentUser().getFirstname());
    }

    @Test
    public void userSectionListsLogsFavouritesAndSettings() throws Exception {
        MapScreen screen = mapWithMarkers();
        logIn();
        Map<String, Integer> rating = new HashMap<>();
        // Seeds the server: a rating of beer 32 at establishment 3, then one favourite
        // establishment and one favourite beer.
        rating.put("beer_id", 32);
        rating.put("establishment_id", 3);
        rating.put("rating", 7);
        app.rateBeer(null, rating);
        final int[] answers = {0};
        app.actionFavorites((action, count, type) -> answers[0]++, 1, null, 'e');
        app.actionFavorites((action, count, type) -> answers[0]++, 3, 31, 'b');
        // Each favourites call answers once, so a count of two means both requests came back; the
        // rating is sent with no listener and is not counted.
        waitFor("server state", () -> answers[0] == 2);

        screen.findViewById(R.id.btnUser).performClick();
        UserSection section = start(shadowOf(screen).getNextStartedActivity());
        assertEquals("Marie Tremblay", text(section.getWindow().getDecorView(), R.id.user_name));
        assertEquals(EMAIL, text(section.getWindow().getDecorView(), R.id.user_email));
        waitFor("picture", () -> section.findViewById(R.id.user_img_image).getBackground() instanceof BitmapDrawable);
        TabLayout tabs = section.findViewById(R.id.user_tab_layout);
        assertEquals(4, tabs.getTabCount());
        assertEquals(section.getString(R.string.fa_beer), tabs.getTabAt(2).getText().toString());
        Typeface icons = HyperFontManager.getTypeface(app, "fonts/fontawesome-webfont.ttf");
        // Identity, not equality: the tab's TextView must hold the very Typeface object cached by
        // HyperFontManager.
        assertTrue(findText(tabs, section.getString(R.string.fa_gear)).getTypeface() == icons);

        ListView logs = list(section, R.id.user_list_logs);
        assertEquals("IPA de la Falaise", row(logs, 0, R.id.user_log_list_txt_beer));
        // A log row opens its beer with the beer and establishment ids of that rating.
        Intent beer = click(section, logs, 0);
        assertEquals(32, beer.getIntExtra("beer_id", -1));
        assertEquals(3, beer.getIntExtra("establishment_id", -1));
        ListView places = list(section, R.id.user_favorites_establishments_list);
        Intent place = click(section, places, 0);
        assertEquals(EstablishmentPage.class.getName(), place.getComponent().getClassName());
        assertEquals(1, place.getIntExtra("establishment_id", -1));
        ViewPager pager = section.findViewById(R.id.user_view_pager);
        // The beer favourites list is read only after moving the pager to page 2, so that page's
        // views exist.
        pager.setCurrentItem(2);
        ListView beers = list(section, R.id.user_favorites_beers_list);
        assertEquals("Blonde du Cap", row(beers, 0, R.id.user_favorites_beers_list_txt_name));
        assertEquals(31, click(section, beers, 0).getIntExtra("beer_id", -1));

        pager.setCurrentItem(3);
        // The settings page's views appear only after the pager moves to page 3.
        waitFor("settings", () -> section.findViewById(R.id.user_settings_txt_version) != null);
        assertEquals("v2.06 (28)", text(section.getWindow().getDecorView(), R.id.user_settings_txt_version));
        section.findViewById(R.id.user_btn_modify_profil).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(section).getNextStartedActivity().getAction());
        // Logging out finishes the section, clears the user and returns the map screen's button to
        // the grey user glyph.
        section.findViewById(R.id.user_btn_logout).performClick();
        assertTrue(section.isFinishing());
        assertTrue(!app.isLogged());
        assertNull(app.getCurrentUser());
        Button btnUser = screen.findViewById(R.id.btnUser);
        assertEquals(screen.getString(R.string.fa_user), btnUser.getText().toString());
        assertEquals(screen.getResources().getColor(R.color.light_grey), btnUser.getCurrentTextColor());
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; contentEquals
     * also compares styled CharSequence text. Null when none matches.
     */
    private static TextView findText(android.view.View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void deviceTokenReachesTheServerWithTheUser() throws Exception {
        mapWithMarkers();
        logIn();
        Intent registration = null;
        // Drains every service started so far and keeps the last, which must be the registration
        // service.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            registration = next;
        }
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        // The started service is not run by the host, so the test builds it from the captured
        // intent and handles it here.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        // Asks for the token again with the same arguments as the service, so the server's device
        // record can be looked up by it.
        String token = InstanceID.getInstance(app).getToken(app.getPackageName(), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        waitFor("token on the server", () -> server.device(token) != null);
        JSONObject device = server.device(token);
        assertEquals("1", device.getString("user_id"));
        // The version and build match the "v2.06 (28)" shown on the settings page.
        assertEquals("2.06", device.getString("version"));
        assertEquals("28", device.getString("build"));
        assertTrue(device.getString("os").endsWith(" 35"));
    }
}

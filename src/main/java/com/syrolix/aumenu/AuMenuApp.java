/*
 * Holds the signed-in user for the whole app and wraps the server calls around it. Login, signup
 * and automatic login save credentials in the "User" preferences, then fetch the profile through
 * getUser. On success, getUser sets the current user, restyles the user button in mainView and
 * starts RegistrationIntentService. Favorite and rating calls read the current user's ID, so they
 * need a loaded user first. Every server call is an asynchronous GET to url_base plus a relative
 * path, with results reported to listener interfaces, toasts or dialogs, and screen tracking goes
 * through one lazily built Analytics tracker.
 */
package com.syrolix.aumenu;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.FavoriteClickListener;
import tools.HyperSecurity;

import user.User;

/**
 * Custom Application holding the current user and the server calls.
 */
public class AuMenuApp extends Application {

    /**
     * Activity holding the btnUser view; logout and the getUser success handler look the button up
     * here, so it must be set before either runs or they throw NullPointerException.
     */
    public Activity mainView;
    /**
     * Prefix for every request; each url_* field below is a relative path appended to it, so
     * changing the host only touches this field.
     */
    public String url_base = "https://www.restaurant-menus.example/";
    public String url_geojson = "profiles/aumenu/ios/1.0/establishments/establishments.ios.geojson.callback.php";
    public String url_search = "profiles/aumenu/ios/1.0/search/search.ios.callback.php";
    public String url_taps = "profiles/aumenu/ios/1.0/taps/taps.ios.callback.php";
    public String url_establishment = "profiles/aumenu/ios/1.0/establishments/establishments.ios.callback.php";
    public String url_foods = "profiles/aumenu/ios/1.0/foods/foods.ios.callback.php";
    public String url_bottles = "profiles/aumenu/ios/1.0/bottles/bottles.ios.callback.php";
    public String url_beer = "profiles/aumenu/modules/beers_enable/callbacks/beers.ios.single.callback.php";
    public String url_beers_on_taps = "profiles/aumenu/ios/1.0/beers/beers.ios.ontaps.callback.php";
    public String url_favorites = "profiles/aumenu/modules/panel_enable/callbacks/favorites/panel.favorite.addtofavorite.ios.callback.php";
    public String url_is_favorites = "profiles/aumenu/modules/panel_enable/callbacks/favorites/panel.favorite.isfavorite.ios.callback.php";
    public String url_login_callback = "modules/users_enable/callbacks/login/users.login.ios.callback.php";
    public String url_signup_callback = "modules/users_enable/callbacks/signup/users.signup.ios.callback.php";
    public String url_user_read = "modules/users_enable/callbacks/users.read.ios.callback.php";
    public String url_user_logs_list = "profiles/aumenu/modules/panel_enable/callbacks/user/panel.user.log.list.ios.callback.php";
    public String url_user_get_rate_beer = "profiles/aumenu/modules/panel_enable/callbacks/rating/panel.user.get.beer.rate.ios.callback.php";
    public String url_user_rate_beer = "profiles/aumenu/modules/panel_enable/callbacks/rating/panel.ratethisbeer.ios.callback.php";
    public String url_user_favorites_establishments = "profiles/aumenu/modules/panel_enable/callbacks/favorites/panel.favorite.establishments.list.ios.callback.php";
    public String url_user_favorites_beers = "profiles/aumenu/modules/panel_enable/callbacks/favorites/panel.favorite.beers.list.ios.callback.php";
    public String url_user_token = "modules/users_enable/callbacks/devices/users.update.device.ios.callback.php";
    public String url_user_ask_update = "profiles/aumenu/modules/taps_enable/callbacks/ask/taps.askforupdate.ios.callback.php";
    /**
     * Null while nobody is loaded: set by getUser's success handler and cleared by logout. Methods
     * that call getCurrentUser().getID() need it non-null.
     */
    private User current_user;
    /**
     * Created lazily by getDefaultTracker and reused; GATracker reassigns it from that method on
     * each call.
     */
    public Tracker mTracker;


    public User getCurrentUser() {
        return current_user;
    }
    public void setCurrentUser(User v_current_user){
        this.current_user = v_current_user;
    }

    /**
     * Asks the server whether the user has favorited a beer or an establishment and reports the
     * state through v_listener.callbackFavorites. Type 'b' with both IDs checks a beer at that
     * establishment; any other case with an establishment ID checks the establishment, so 'b' with
     * a null beer ID falls back to the establishment. Returns whether a request was sent, right
     * away and before any answer arrives. Needs a current user and a non-null v_type, or getID or
     * unboxing throws.
     */
    public boolean isFavorite(final FavoriteClickListener v_listener, final Integer v_establishment_id, @Nullable Integer v_beer_id, final Character v_type)
    {
        boolean valid = false;
        // Arguments: no NoHttpResponseException workaround, port 80 for HTTP and 443 for HTTPS;
        // handler callbacks come back on the calling thread's looper.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        // Throws NullPointerException when nobody is loaded, before any request is built.
        int user_id = this.getCurrentUser().getID();
        // ISO language code of the device locale, such as "fr".
        params.put("lang", Locale.getDefault().getLanguage());
        params.put("user_id", user_id);
        if(v_type == 'b' && v_beer_id != null && v_establishment_id != null){
            params.put("id", v_beer_id);
            params.put("establishment_id", v_establishment_id);
            params.put("type", "beer");
            valid = true;
        }else if(v_establishment_id != null){
            params.put("id", v_establishment_id);
            params.put("type", "establishment");
            valid = true;
        }
        // With no establishment ID nothing is sent and false is returned, so the listener never
        // hears back.
        if(valid) {
            client.get(this.url_base + this.url_is_favorites, params, new JsonHttpResponseHandler() {
                // When the response returned by REST has Http response code '200'
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                    Log.v("HYPERD", "url_is_favorites : "+json.toString());
                    super.onSuccess(statusCode, headers, json);
                    try {
                        // A true "response" means the item is already a favorite and maps to
                        // "added"; false maps to "removed". Both pass the server's nb_favoris
                        // count as a string.
                        if (json.getBoolean("response")) {
                            Log.v("HYPERD", "url_is_favorites type : " + v_type);
                            v_listener.callbackFavorites("added", json.getString("nb_favoris"), v_type);
                        } else {
                            v_listener.callbackFavorites("removed", json.getString("nb_favoris"), v_type);

                        }
                    } catch (Exception e) {
                        // A missing key lands here, and the listener gets no call.
                        Log.e("HYPERD", "Exception Loading GeoJSON 777 : " + e.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Failures only go to standard output; the listener is not called, so the
                    // caller's UI stays as it was.
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    System.out.println("HYPERD FAILED");
                    System.out.println("HYPERD " + statusCode);
                    System.out.println("HYPERD " + errorResponse);
                }
            });
        }
        return valid;
    }

    /**
     * Toggles the favorite on the server for the same beer-or-establishment choice as isFavorite,
     * then tells the listener whether it was added or removed, along with the new count. Returns
     * whether the request was sent; the toggle result arrives later.
     */
    public boolean actionFavorites(final FavoriteClickListener v_listener, Integer v_establishment_id, @Nullable Integer v_beer_id, final Character v_type)
    {
        boolean valid = false;
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        int user_id = this.getCurrentUser().getID();
        params.put("lang", Locale.getDefault().getLanguage());
        params.put("user_id", user_id);
        // Same selection rule as isFavorite, so both calls refer to the same item for the same
        // arguments.
        if(v_type == 'b' && v_beer_id != null && v_establishment_id != null){
            params.put("id", v_beer_id);
            params.put("establishment_id", v_establishment_id);
            params.put("type", "beer");
            valid = true;
        }else if(v_establishment_id != null){
            params.put("id", v_establishment_id);
            params.put("type", "establishment");
            valid = true;
        }
        if(valid) {
            client.get(this.url_base + this.url_favorites, params, new JsonHttpResponseHandler() {
                // When the response returned by REST has Http response code '200'
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                    super.onSuccess(statusCode, headers, json);
                    try {
                        if (json.getBoolean("response")) {
                            // Only "added" and "removed" reach the listener; any other action
                            // string is dropped silently.
                            String action = json.getString("action");
                            if (action.equals("added")) {
                                v_listener.callbackFavorites(action, json.getString("count"), v_type);
                            } else if (action.equals("removed")) {
                                v_listener.callbackFavorites(action, json.getString("count"), v_type);
                            }
                        } else {
                            // A false "response" shows the server's message as a short toast on
                            // the application context.
                            Toast.makeText(getApplicationContext(), json.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Log.e("HYPERD", "Exception Loading GeoJSON 666 : " + e.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    System.out.println("HYPERD FAILED");
                    System.out.println("HYPERD " + statusCode);
                    System.out.println("HYPERD " + errorResponse);
                }
            });
        }
        return valid;
    }

    /**
     * Logged-in state comes only from the stored email, not from current_user. It is true after a
     * restart before the profile loads, and false once logout clears the preferences.
     */
    public boolean isLogged(){
        boolean isLogged = false;
        String email = this.getCurrentlyLogged();
        if(email.length()>0){
            isLogged = true;
        }
        return isLogged;
    }

    public void logout(){
        // A non-null Facebook token means the session came from Facebook, which needs its own
        // logout besides clearing preferences.
        boolean isFbLogin = (AccessToken.getCurrentAccessToken() != null) ? true : false;
        if(isFbLogin) {
            LoginManager.getInstance().logOut();
        }
        SharedPreferences sharedPref = getSharedPreferences("User", Context.MODE_PRIVATE);
        // Clears every key in "User", email and password alike; commit writes synchronously, so
        // isLogged returns false at once.
        sharedPref.edit().clear().commit();

        /* RESET CURRENT USER */
        setCurrentUser(null);

        // Restores the logged-out look of the button, with grey icon text and the rounded
        // background. This undoes the yellow color and image set by getUser.
        Button btnUser = (Button) this.mainView.findViewById(R.id.btnUser);
        btnUser.setTextColor(getResources().getColor(R.color.light_grey));
        btnUser.setText(getResources().getText(R.string.fa_user));
        btnUser.setBackground(getResources().getDrawable(R.drawable.btnuser_rounded, null));
    }

    /**
     * Restores a session at launch from stored data. With a Facebook token and a stored email, it
     * fetches the Facebook profile and loads the user only when that profile's email matches the
     * stored one. With only a stored email, it replays the stored email and password through
     * validateUser without a listener. With no stored email it does nothing.
     */
    public void autoLog(){
        System.out.println("HYPERD AUTOLOG");
        boolean isLogged = this.isLogged();
        boolean isFbLogin = (AccessToken.getCurrentAccessToken() != null) ? true : false;
        if(isFbLogin && isLogged){
            System.out.println("HYPERD AUTOLOG FACEBOOK");
            final String email = this.getCurrentlyLogged();
            GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(
                                JSONObject object,
                                GraphResponse response) {

                            System.out.println("HYPERD AUTOLOG FACEBOOK response : " + response.toString());

                            try {
                                String fb_email = object.getString("email");
                                System.out.println("HYPERD AUTOLOG FACEBOOK compare : " + email + " == " + fb_email);
                                // A different Facebook email leaves nobody loaded, and a profile
                                // without an email throws JSONException and also loads nobody.
                                if(email.equals(fb_email)) {
                                    getUserByEmail(email);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            // Requests only these profile fields; email must be among them for the comparison
            // above.
            parameters.putString("fields", "id,name,email,gender,birthday,picture");
            request.setParameters(parameters);
            request.executeAsync();
        }else if(isLogged){
            System.out.println("HYPERD AUTOLOG MANUAL");
            // This map has no fb_ID key, so validateUser takes the email-and-password branch.
            Map<String, String> data = this.getLoginInformations();
            if(data.get("email").length() > 0) {
                this.validateUser(null, data);
            }

        }
    }

    /**
     * Shared store read by isLogged, getCurrentlyLogged, getLoginInformations and autoLog, and
     * wiped by logout. The password is stored exactly as passed in.
     */
    public void saveLoginInformations(String v_email, String v_passwd) {
        SharedPreferences sharedPref = getSharedPreferences("User", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("email", v_email);
        editor.putString("passwd", v_passwd);
        editor.commit();
    }

    /**
     * Returns email and passwd from the "User" store. A missing email comes back as an empty
     * string, and a missing password as the HyperSecurity.md5 result of a fixed string. If md5
     * throws NoSuchAlgorithmException, the map comes back empty.
     */
    public Map<String, String> getLoginInformations()  {
        Map<String, String> data = new HashMap<String, String>();
        try {
            SharedPreferences sharedPref = getSharedPreferences("User", Context.MODE_PRIVATE);
            String email = sharedPref.getString("email", "");
            String passwd = sharedPref.getString("passwd", HyperSecurity.md5("<DEFAULT_PASSWORD>"));
            data.put("email",email);
            data.put("passwd", passwd);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Stored email, or an empty string when none; this is the single value isLogged tests.
     */
    public String getCurrentlyLogged(){
        SharedPreferences sharedPref = getSharedPreferences("User", Context.MODE_PRIVATE);
        String email = sharedPref.getString("email", "");
        return email;
    }

    /**
     * Logs in on the server, with fb_ID taking precedence over email and password when present. On
     * success it stores the email the server returns together with the given password, loads the
     * profile and calls onUserLogin. A false response calls onUserNotExist with the original map.
     * Always returns true, whatever the outcome.
     */
    public boolean validateUser(final AuMenuUsersListener v_listener, final Map<String, String> v_data){
        final String v_fb_ID = v_data.get("fb_ID");
        final String v_email = v_data.get("email");
        final String v_password = v_data.get("passwd");
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.put("lang", Locale.getDefault().getLanguage());
        // A Facebook login sends only facebook_id; email and passwd stay out of the request.
        if(v_fb_ID != null){
            params.put("facebook_id", v_fb_ID);
        }else {
            params.put("user", v_email);
            params.put("passwd", v_password);
        }
        client.get(this.url_base + this.url_login_callback, params, new JsonHttpResponseHandler() {
            // When the response returned by REST has Http response code '200'

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);
                try {
                    if (json.getBoolean("response")) {
                        // Uses the email from the response, which also covers a Facebook login
                        // where v_email may be absent.
                        saveLoginInformations(json.getString("email"), v_password);
                        getUserByEmail(json.getString("email"));
                        if(v_listener != null){
                            // Runs right after getUserByEmail starts its own request, so the
                            // listener fires before current_user is set.
                            v_listener.onUserLogin(json.getBoolean("response"), "");
                        }
                    }else{
                        if(v_listener != null){
                            v_listener.onUserNotExist(v_data);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);// called when response HTTP status is "4XX" (eg. 401, 403, 404)
                System.out.println("HYPERD FAILED");
                System.out.println("HYPERD " + statusCode);
                System.out.println("HYPERD " + errorResponse);
            }
        });
        return true;
    }

    /**
     * Registers an account with the map's fb_ID, names, email, passwd, sex and birthdate; the
     * other form fields go blank and mailing is "on". Success stores the credentials, loads the
     * user and calls onUserLogin. A false response or a reply missing "response" goes to
     * onSignupError.
     */
    public void signup(final AuMenuUsersListener v_listener, final Map<String, String> v_data){
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.put("facebook_id", v_data.get("fb_ID"));
        params.put("organization", "");
        params.put("firstname", v_data.get("firstname"));
        params.put("lastname", v_data.get("lastname"));
        params.put("email", v_data.get("email"));
        params.put("type", "");
        params.put("passwd", v_data.get("passwd"));
        // The one password is sent as both passwd and repasswd, so the confirmation field always
        // equals it.
        params.put("repasswd", v_data.get("passwd"));
        params.put("phone", "");
        params.put("website", "");
        params.put("sex", v_data.get("sex"));
        params.put("birthdate", v_data.get("birthdate"));
        params.put("address", "");
        params.put("address2", "");
        params.put("city", "");
        params.put("zip", "");
        params.put("state", "");
        params.put("state_int", "");
        params.put("country", "");
        params.put("mailing", "on");
        // The locale code is sent twice, as the account's language and as the request language.
        params.put("language", Locale.getDefault().getLanguage());
        params.put("lang", Locale.getDefault().getLanguage());
        client.get(this.url_base + this.url_signup_callback, params, new JsonHttpResponseHandler() {
            // When the response returned by REST has Http response code '200'
            @Override
            public void onStart() {
                // Initiated the request
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);
                try {
                    if (json.getBoolean("response")) {
                        saveLoginInformations(v_data.get("email"), v_data.get("passwd"));
                        getUserByEmail(v_data.get("email"));
                        if(v_listener != null){
                            v_listener.onUserLogin(json.getBoolean("response"), "");
                        }
                    }else{
                        if(v_listener != null){
                            v_listener.onSignupError(json.getString("message"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(v_listener != null){
                        v_listener.onSignupError(e.getMessage());
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);// called when response HTTP status is "4XX" (eg. 401, 403, 404)
                System.out.println("HYPERD FAILED");
                System.out.println("HYPERD " + statusCode);
                System.out.println("HYPERD " + errorResponse);
            }
        });
    }

    /**
     * Loads a profile by numeric ID through getUser(Integer, String) with no email.
     */
    public void getUser(int v_ID){
        this.getUser(v_ID, null);
    }

    public void getUserByEmail(String v_email){
        System.out.println("HYPERD getUserByEmail: " + v_email);
        this.getUser(null, v_email);
    }

    /**
     * Fetches a profile and makes it the current user. Email wins when both are given, and either
     * one goes in the same user_id parameter; with both null nothing is sent. On success it fills
     * the user button and starts RegistrationIntentService. An answer with a false response leaves
     * current_user unchanged.
     */
    public void getUser(Integer v_ID, String v_email){
        boolean valid = false;
        System.out.println("HYPERD getUser: " + v_email);
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.put("lang", Locale.getDefault().getLanguage());
        if(v_email != null){
            params.put("user_id", v_email);
            valid = true;
        }else if(v_ID != null) {
            params.put("user_id", v_ID);
            valid = true;
        }
        if(valid) {
            client.get(this.url_base + this.url_user_read, params, new JsonHttpResponseHandler() {
                // When the response returned by REST has Http response code '200'
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                    super.onSuccess(statusCode, headers, json);
                    try {
                        System.out.println("HYPERD getUser : " + json.toString());
                        if (json.getBoolean("response")) {
                            JSONObject user_obj = json.getJSONObject("user");
                            int id = user_obj.getInt("id");
                            String firstname = user_obj.getString("firstname");
                            String lastname = user_obj.getString("lastname");
                            String email = user_obj.getString("email");
                            String sex = user_obj.getString("sex");
                            String birthdate = user_obj.getString("birthdate");
                            String language = user_obj.getString("language");
                            // A JSON null image becomes Java null, so the button keeps its icon
                            // text instead of loading an image.
                            String image = (!user_obj.isNull("image")) ? user_obj.getString("image") : null;
                            String facebook_id = user_obj.getString("facebook_id");
                            // Any missing key above throws before this line, so the previous
                            // current user stays in place.
                            setCurrentUser(new User(id, firstname, lastname, email, sex, birthdate, language, image, facebook_id));

                            Button btnUser = (Button) mainView.findViewById(R.id.btnUser);
                            btnUser.setTextColor(getResources().getColor(R.color.yellow));
                            // The icon text is cleared only when an image will replace it;
                            // otherwise the icon shows in yellow.
                            if (image != null && image.length() > 0) {
                                btnUser.setText("");
                                new HyperAsyncLoadImages(btnUser, 50, "ib").execute(image);
                            }
                            // For Facebook sessions, the profile picture then overrides the server
                            // image, on both the User and the button, once the Graph call returns.
                            boolean isFbLogin = (AccessToken.getCurrentAccessToken() != null) ? true : false;
                            if(isFbLogin){
                                GraphRequest request = GraphRequest.newMeRequest(
                                        AccessToken.getCurrentAccessToken(),
                                        new GraphRequest.GraphJSONObjectCallback() {
                                            @Override
                                            public void onCompleted(
                                                    JSONObject object,
                                                    GraphResponse response) {

                                                try {
                                                    // Each level of picture.data is checked, so a reply
                                                    // without a picture keeps the server image.
                                                    if(object != null && !object.isNull("picture") && !object.getJSONObject("picture").isNull("data")) {
                                                        String fb_picture = object.getJSONObject("picture").getJSONObject("data").getString("url");
                                                        if (current_user != null && fb_picture != null) {
                                                            current_user.setImage(fb_picture);
                                                            Button btnUser = (Button) mainView.findViewById(R.id.btnUser);
                                                            btnUser.setText("");
                                                            new HyperAsyncLoadImages(btnUser, 50, "ib").execute(fb_picture);
                                                        }
                                                    }
                                                }catch (JSONException e){
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                Bundle parameters = new Bundle();
                                // Asks only for the picture, at normal size.
                                parameters.putString("fields", "picture.type(normal)");
                                request.setParameters(parameters);
                                request.executeAsync();
                            }
                            /****************** UPDATE CURRENT USER TOKEN  *********************/
                            Intent intent = new Intent(getApplicationContext(), RegistrationIntentService.class);
                            // Runs after setCurrentUser, on every successful profile load.
                            startService(intent);
                        }
                    } catch (Exception e) {
                        Log.e("HYPERD", "Exception Loading GeoJSON 777 : " + e.toString());
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);// called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    System.out.println("HYPERD FAILED");
                    System.out.println("HYPERD " + statusCode);
                    System.out.println("HYPERD " + errorResponse);
                }
            });
        }
    }

    /**
     * Registers this device's push token along with device details. user_id is added only when a
     * user is given, so the token is sent even with nobody logged in. The reply is only logged.
     */
    public void updateTokenOnServer(User v_user, String v_token) {
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.put("lang", Locale.getDefault().getLanguage());
        // Fixed values sent as version and build rather than read from the installed package.
        int versionCode = 28;
        String versionName = "2.06";
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String product = Build.PRODUCT;
        String model = Build.MODEL;
        // Joins the four device strings with ", " in the order manufacturer, brand, product,
        // model.
        String model_full = manufacturer + ", " + brand + ", " + product + ", " + model;
        if (v_user != null) {
            params.put("user_id", v_user.getID());
        }
        params.put("token", v_token);
        params.put("version", versionName);
        params.put("build", versionCode + "");
        params.put("name", "");
        params.put("model", model_full);
        // For example, release "13" at API level 33 gives "13 33".
        params.put("os", Build.VERSION.RELEASE + " " + Build.VERSION.SDK_INT);
        System.out.println("HYPERD updateTokenOnServer : " + this.url_user_token);
        client.get(this.url_base + this.url_user_token, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // Initiated the request
                System.out.println("HYPERD REQ START");
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                System.out.println("HYPERD REQ Retry : " + retryNo);
            }
            // When the response returned by REST has Http response code '200'
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);
                System.out.println("HYPERD REQ SUCCESS");
                try {
                    System.out.println("HYPERD setTokenOnServer : " + json.toString());
                } catch (Exception e) {
                    System.out.println("HYPERD ERROR " + e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                System.out.println("HYPERD FAILED");
                System.out.println("HYPERD " + statusCode);
                System.out.println("HYPERD " + errorResponse);
            }
        });
    }

    /**
     * Asks the server for a tap update at establishment v_ID and shows the server's message in a
     * dialog; both branches show the same dialog with only the text differing. The dialog is built
     * from v.getContext(), so v must still belong to a live activity window when the answer
     * arrives.
     */
    public void askForUpdate(final View v, Integer v_ID) {
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.put("lang", Locale.getDefault().getLanguage());
        params.put("establishment_id", v_ID);
        client.get(this.url_base + this.url_user_ask_update, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    if (json.getBoolean("response")) {
                        builder.setMessage(json.getString("message"))
                                .setTitle(R.string.alert_box_title).show();
                    }else{
                        builder.setMessage(json.getString("message"))
                                .setTitle(R.string.alert_box_title).show();
                    }
                } catch (JSONException e) {
                    Log.e("HYPERD", "Exception Loading 777 : " + e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                System.out.println("HYPERD FAILED");
                System.out.println("HYPERD " + statusCode);
                System.out.println("HYPERD " + errorResponse);
            }
        });
    }

    /**
     * Saves the current user's rating for a beer at an establishment; v_data needs beer_id,
     * establishment_id and rating. Success calls onRatingSaved with an empty string, and a false
     * response passes the server message to onRatingError. Needs a current user.
     */
    public void rateBeer(final AuMenuRatingListener v_listener, final Map<String, Integer> v_data){
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        int user_id = this.getCurrentUser().getID();
        params.put("user_id", user_id);
        params.put("beer_id", v_data.get("beer_id"));
        params.put("establishment_id", v_data.get("establishment_id"));
        params.put("rating", v_data.get("rating"));
        params.put("lang", Locale.getDefault().getLanguage());
        client.get(this.url_base + this.url_user_rate_beer, params, new JsonHttpResponseHandler() {
            // When the response returned by REST has Http response code '200'
            @Override
            public void onStart() {
                // Initiated the request
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);
                try {
                    if (json.getBoolean("response")) {
                        if(v_listener != null){
                            v_listener.onRatingSaved("");
                        }
                    }else{
                        if(v_listener != null){
                            v_listener.onRatingError(json.getString("message"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);// called when response HTTP status is "4XX" (eg. 401, 403, 404)
                System.out.println("HYPERD FAILED");
                System.out.println("HYPERD " + statusCode);
                System.out.println("HYPERD " + errorResponse);
            }
        });
    }

    /**
     * Reads the current user's stored rating for a beer at an establishment and passes the integer
     * to onUserRatingResponse. A false response triggers no callback at all, so a listener waiting
     * for a value hears nothing.
     */
    public void getUserBeerRating(final AuMenuRatingListener v_listener, final Map<String, Integer> v_data){
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        int user_id = this.getCurrentUser().getID();
        params.put("user_id", user_id);
        params.put("beer_id", v_data.get("beer_id"));
        params.put("establishment_id", v_data.get("establishment_id"));
        params.put("lang", Locale.getDefault().getLanguage());
        client.get(this.url_base + this.url_user_get_rate_beer, params, new JsonHttpResponseHandler() {
            // When the response returned by REST has Http response code '200'
            @Override
            public void onStart() {
                // Initiated the request
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);
                try {
                    Log.v("HYPERD get user rate", json.toString());
                    if (json.getBoolean("response")) {
                        if(v_listener != null){
                            // "value" is read as an int; a non-numeric value throws and is only
                            // printed.
                            v_listener.onUserRatingResponse(json.getInt("value"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);// called when response HTTP status is "4XX" (eg. 401, 403, 404)
                System.out.println("HYPERD FAILED");
                System.out.println("HYPERD " + statusCode);
                System.out.println("HYPERD " + errorResponse);
            }
        });
    }

    /**
     * Sends a screen view for v_screenName with custom dimension 3 for the establishment, 4 for
     * the beer and 5 for the user ID. A beer counts only together with an establishment:
     * establishment 12 with beer 7 and no user sends dimensions 3 "12" and 4 "7", while beer 7
     * alone sends no dimensions. The user ID goes only with both IDs.
     */
    public void GATracker(String v_screenName, Integer v_establishment, Integer v_beer)
    {
        /*
        * Get a Tracker
        */
        mTracker = getDefaultTracker();
        // The screen name stays set on the tracker and applies to later hits as well.
        mTracker.setScreenName(v_screenName);
        if(v_establishment != null && v_beer != null && this.getCurrentUser() != null){
            mTracker.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(3, v_establishment+"")
                    .setCustomDimension(4, v_beer+"")
                    .setCustomDimension(5, this.getCurrentUser().getID()+"")
                    .build()
            );
        }else if(v_establishment != null && v_beer != null) {
            mTracker.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(3, v_establishment+"")
                    .setCustomDimension(4, v_beer+"")
                    .build()
            );
        }else if(v_establishment != null) {
            mTracker.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(3, v_establishment+"")
                    .build()
            );
        }else{
            // Reached with no establishment ID, whatever the beer, so the hit carries only the
            // screen name.
            mTracker.send(new HitBuilders.ScreenViewBuilder()
                    .build()
            );
        }
    }

    /**
     * Builds the tracker once from the global_tracker XML configuration; synchronized, so
     * concurrent first calls do not create two trackers.
     */
    synchronized public Tracker getDefaultTracker()
    {
        if (mTracker == null)
        {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }

        return mTracker;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files right after the base context attaches, before onCreate
        // or any class from those files loads.
        MultiDex.install(this);
    }


    /*
        PERFORM APPLICATION INITIALIZATION HERE
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Registers the Font Awesome module with Iconify so icon text can render as glyphs.
        Iconify.with(new FontAwesomeModule());
        // Must run before AccessToken and GraphRequest are used in autoLog, logout and getUser.
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

}

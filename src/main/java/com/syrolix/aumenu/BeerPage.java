/*
 * Shows one beer at one establishment. The intent supplies beer_id and establishment_id, and a GET
 * request sends them with the device language. The JSON answer fills the header with the
 * establishment name and image, adds a favorites button for logged-in users and logs an analytics
 * event. The same answer feeds a three-page pager whose nested adapter builds beer details,
 * establishment details by id and a BeerOnTaps page. A loading dialog covers the screen from the
 * request until the answer, a failure or the screen's destruction.
 */
package com.syrolix.aumenu;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import beers.BeerDetailsFragment;
import beers.BeerOnTaps;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.viewpagerindicator.CirclePageIndicator;

import cz.msebera.android.httpclient.Header;

import establishment.EstablishmentDetailsFragment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.FavoriteClick;
import tools.HyperFontManager;

public class BeerPage extends AppCompatActivity {

    private int section = 0;
    /**
     * Set only after a successful answer for a logged-in user, and stays null otherwise.
     */
    private Button btnFavorites_icon = null;//Favorites Icon
    /**
     * Created in onPostCreate, which must have run before onDestroy dismisses it.
     */
    private ProgressDialog progress;//Loading Progress

    /**
     * Runs after onCreate has set the beer_section layout, so the view lookups below can find its
     * views.
     */
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        progress = new ProgressDialog(this);
        // The dialog stays up until onSuccess, onFailure or onDestroy dismisses it.
        progress = ProgressDialog.show(this, "",
                getResources().getString(R.string.loading_msg), true);

        // Set close button (header)
        Button btnClose = (Button) findViewById(R.id.header_btn_close);
        btnClose.setVisibility(View.VISIBLE);
        btnClose.setGravity(Gravity.CENTER);//Center content
        Typeface iconFont = HyperFontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");//Get Font Lib
        HyperFontManager.markAsIconContainer(btnClose, iconFont);//Set font
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        //Get IDs from parent
        Bundle b = this.getIntent().getExtras();
        // Bundle.getInt returns 0 for a missing key, so an absent id is sent to the server as 0.
        int beer_id = b.getInt("beer_id");
        int establishment_id = b.getInt("establishment_id");

        //Get Beer details
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        // Query: id and establishment from the intent, and lang as the device locale's language
        // code, such as "fr".
        RequestParams params = new RequestParams();
        params.put( "id", beer_id );
        params.put( "establishment", establishment_id );
        params.put( "lang", Locale.getDefault().getLanguage() );
        AuMenuApp am_app = (AuMenuApp) getApplication();
        // The request is asynchronous, and these callbacks run later on the main thread, after
        // onPostCreate has returned, so they can touch views.
        client.get(am_app.url_base+am_app.url_beer, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);
                // Dismissed before parsing, so a malformed answer still clears the loading dialog.
                progress.dismiss();
                // Any exception below is logged and ends the setup at that step. For example, a
                // missing "establishment" key leaves the header, the favorites button and the
                // pager all unset.
                try{
                    Typeface iconFont = HyperFontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");//Font Icon

                    //Get Establishment Details
                    JSONObject establishment = json.getJSONObject("establishment");
                    String headerEstablishmentName = establishment.getString("name");//Name
                    TextView txt_headerEstablishmentName = (TextView) findViewById(R.id.establishmentName);
                    txt_headerEstablishmentName.setText(establishment.getString("name"));//Show name

                    //Get Image
                    HyperAsyncLoadImages img = new HyperAsyncLoadImages(findViewById(R.id.establishmentImage), 40, "iv");
                    img.execute(establishment.getString("images"));
                    //Can add Favorites link
                    if( ((AuMenuApp)getApplication()).isLogged() ) {
                        //Show Favorite Layout
                        FrameLayout btnFavorites = (FrameLayout) findViewById(R.id.btnFavorites);
                        btnFavorites.setVisibility(View.VISIBLE);

                        btnFavorites_icon = (Button) findViewById(R.id.btnFavorites_icon);//Favorites Icon
                        btnFavorites_icon.setGravity(Gravity.CENTER);//Center content
                        HyperFontManager.markAsIconContainer(btnFavorites_icon, iconFont);//Set font
                        // FavoriteClick reads establishment_id from this map. If "id" is missing,
                        // the inner catch leaves the map empty, and the click handler is still
                        // attached with that empty map.
                        Map<String,Integer> map = new HashMap<String,Integer>();//Data for Favorite Click

                        //Get nb Favs
                        try {
                            map.put("establishment_id", establishment.getInt("id"));//ID of establishment
                            TextView btnFavorites_text = (TextView) findViewById(R.id.btnFavorites_text);
                            btnFavorites_text.setText(establishment.getString("nb_favoris"));//Set nb favs
                            btnFavorites_text.setVisibility(View.VISIBLE);
                        }catch (JSONException e){/*Do nothing, no nb favs*/}

                        //On Click favorite
                        btnFavorites_icon.setOnClickListener(new FavoriteClick(getApplication(), map, 'e', BeerPage.this));//Favorite Click event
                    }

                    //Hide opening hours
                    TextView openHours = (TextView) findViewById(R.id.openHours);
                    // EstablishmentPage sets the same view visible. INVISIBLE, unlike GONE, keeps
                    // its space in the layout.
                    openHours.setVisibility(View.INVISIBLE);


                    //Now call update Google Analytics Tracker
                    ((AuMenuApp)getApplication()).GATracker("establishment_view",json.getInt("data_establishment"), json.getInt("data_id"));

                    //Change the Pager Adapter
                    ViewPager pager = (ViewPager) findViewById(R.id.beer_view_pager);
                    // The adapter keeps the whole response, and each page is built from it.
                    pager.setAdapter(new AuMenuBeerPagerAdapter(getSupportFragmentManager(), json));//Pager Adapter with data beers

                    //Also Attach indicator dots
                    CirclePageIndicator mIndicator = (CirclePageIndicator)findViewById(R.id.beer_page_dots);
                    // The dots track the adapter's three pages. Snap moves the filled dot only
                    // once a page settles.
                    mIndicator.setViewPager(pager);
                    mIndicator.setSnap(true);

                    final float density = getResources().getDisplayMetrics().density;
                    mIndicator.setFillColor(Color.BLACK);
                    mIndicator.setStrokeColor(Color.BLACK);
                } catch (Exception e) {
                    Log.e("HYPERD", "Exception Loading GeoJSON 888 : " + e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Both failure overloads end here, since the string overload delegates to this
                // one.
                progress.dismiss();
                System.out.println("HYPERD FAILED");
                System.out.println("HYPERD " + statusCode);
                System.out.println("HYPERD " + errorResponse);
            }

            // An error page that is not JSON, such as HTML, ends the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onPostCreate relies on this layout already being set.
        setContentView(R.layout.beer_section);

    }

    // The loading dialog closes with the screen; a later answer's dismiss then does nothing.
    @Override
    protected void onDestroy() {
        progress.dismiss();
        super.onDestroy();
    }

    /**
     * FragmentStatePagerAdapter may destroy off-screen pages and call getItem again later. Each
     * call rebuilds its page from the stored response, so that object must stay valid while the
     * pager lives.
     */
    private class AuMenuBeerPagerAdapter extends FragmentStatePagerAdapter {
        private JSONObject json = null;//Parent JSON
        public AuMenuBeerPagerAdapter(FragmentManager fm, JSONObject v_json) {
            super(fm);
            this.json = v_json;//Get Parent JSON
        }

        @Override
        public Fragment getItem(int pos) {
            //Details of data beer
            Fragment fragment;
            int id = -1;
            int establishment_id = -1;
            // Both ids are read on every getItem call. If data_id is missing, both stay -1. If
            // only data_establishment is missing, page 1 is built with establishment id -1.
            try {
                id = json.getInt("data_id");
                establishment_id = json.getInt("data_establishment");
            } catch (Exception e) {
                Log.e("HYPERD", "Exception Loading GeoJSON 0 : " + e.toString());
            }

            // Position 0 and any unexpected position build BeerDetailsFragment. getCount keeps
            // positions within 0 to 2.
            switch (pos) {
                case 1: //Beer Establishment details
                    fragment = EstablishmentDetailsFragment.newInstance(establishment_id);
                    break;
                case 2: //Beer On Taps
                    fragment = BeerOnTaps.newInstance( this.json );
                    break;
                case 0: //Beer Details
                default:
                    fragment = BeerDetailsFragment.newInstance( this.json );
                    break;

            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem: positions 0, 1 and 2.
            return 3;//3 different Views
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            // Every position gets the same title.
            switch (pos) {
                default:
                    return "Details";
            }
        }
    }
}

/*
 * Shows one establishment. The intent's establishment_id and the device language go in a GET
 * request. The JSON answer fills the header name, shows opening hours, the favorites button and
 * the image, then builds a tab list for a pager with indicator dots. Taps and foods tabs appear
 * only when the answer flags them, and a details tab always ends the list. Each successful load
 * logs an analytics event, while failures are only printed.
 */
package com.syrolix.aumenu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.viewpagerindicator.CirclePageIndicator;

import cz.msebera.android.httpclient.Header;

import establishment.AuMenuFrontPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.FavoriteClick;
import tools.HyperFontManager;

public class EstablishmentPage extends AppCompatActivity {

    private Activity activity;
    private JSONObject json;//Object of establishment

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        //Close button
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
        // Declared final so the response handler can use it for analytics and for the adapter;
        // getInt gives 0 if the key is missing.
        final int establishment_id = b.getInt("establishment_id");
        //Get Establishment details
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.put("establishment", establishment_id);
        params.put("lang", Locale.getDefault().getLanguage() );
        final AuMenuApp am_app = (AuMenuApp) getApplication();
        // Callbacks arrive later on the main thread, and no loading dialog is shown while waiting.
        client.get( am_app.url_base+am_app.url_establishment, params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                // Inside this handler, json is the response parameter, which shadows the field of
                // the same name.
                super.onSuccess(statusCode, headers, json);
                    // A JSONException at any step is logged and skips every step after it. For
                    // example, a missing "taps" flag leaves the pager without an adapter and skips
                    // analytics.
                    try {
                        //Set name
                        TextView headerEstablishmentName = (TextView) findViewById(R.id.establishmentName);
                        headerEstablishmentName.setText(json.getString("name"));

                        //Show opening hours
                        TextView openHours = (TextView)findViewById(R.id.openHours);
                        openHours.setVisibility( View.VISIBLE );

                        //Add Favorite link
                        //Show Favorite Layout
                        FrameLayout btnFavorites = (FrameLayout) findViewById(R.id.btnFavorites);
                        // Shown for every loaded establishment, without the login check that
                        // BeerPage makes.
                        btnFavorites.setVisibility(View.VISIBLE);

                        Button btnFavorites_icon = (Button) findViewById(R.id.btnFavorites_icon);//Favorites Icon
                        btnFavorites_icon.setGravity(Gravity.CENTER);//Center content
                        Typeface iconFont = HyperFontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");//Get Font Lib
                        HyperFontManager.markAsIconContainer(btnFavorites_icon, iconFont);//Set font
                        // FavoriteClick reads the establishment id from this map.
                        Map<String, Integer> map = new HashMap<String, Integer>();
                        //Data for Favorite Click
                        map.put("establishment_id", json.getInt("id"));//ID of establishment
                        btnFavorites_icon.setOnClickListener(new FavoriteClick( getApplication(), map, 'e', EstablishmentPage.this));//Favorite Click event

                        //Set Image
                        HyperAsyncLoadImages img = new HyperAsyncLoadImages((ImageView) findViewById(R.id.establishmentImage), 40);
                        img.execute(json.getString("images"));

                       //Define Main Tabs on the establishment
                       List<Map<String, Integer>> list_tabs = new ArrayList<Map<String, Integer>>();//List of Tabs
                       // getBoolean throws if the key is missing or not boolean-like, which ends
                       // the setup through the catch.
                       if( json.getBoolean("taps") == true ) {
                           Map<String, Integer> map_taps = new HashMap<String, Integer>();
                           map_taps.put("type", 1);
                           map_taps.put("text", R.string.establishment_lines);
                           list_tabs.add(map_taps);
                       }
                       if( json.getBoolean("foods") == true ) {
                           Map<String, Integer> map_foods = new HashMap<String, Integer>();
                           map_foods.put("type", 2);
                           map_foods.put("text", R.string.establishment_foods);
                           list_tabs.add(map_foods);
                       }
                       // Added unconditionally, so the list is never empty and the pager has at
                       // least one page.
                       Map<String, Integer> map_details = new HashMap<String, Integer>();
                       map_details.put("type", 4);
                       map_details.put("text", R.string.establishment_details);
                       list_tabs.add(map_details);

                        //Now call update Google Analytics Tracker
                        ((AuMenuApp)getApplication()).GATracker( "establishment_view", establishment_id, null);

                        //Change the Pager Adapter
                        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
                        // The adapter gets the tab list and the intent's establishment id, not the
                        // response itself.
                        pager.setAdapter(new AuMenuFrontPagerAdapter(getSupportFragmentManager(), list_tabs, establishment_id));//Pager adapter

                        //Also Attach indicator dots
                        CirclePageIndicator mIndicator = (CirclePageIndicator)findViewById(R.id.dots);
                        mIndicator.setViewPager(pager);
                        mIndicator.setSnap(true);

                        final float density = getResources().getDisplayMetrics().density;
                        mIndicator.setFillColor(Color.BLACK);
                        mIndicator.setStrokeColor(Color.BLACK);
                    } catch (JSONException e) {
                        Log.e("HYPERD", "Exception Loading SidePage : " + e.toString());
                    }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                // A failure only prints the status and any JSON error body, and the header stays
                // unfilled.
                super.onFailure(statusCode, headers, throwable, errorResponse);

                System.out.println( "HYPERD FAILED" );
                System.out.println( "HYPERD " + statusCode );
                System.out.println( "HYPERD " + errorResponse );
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onPostCreate's view lookups.
        setContentView(R.layout.establishment_section);
    }

}

/*
 * A screen that searches as the user types: each change to the text box or to the checked type
 * button calls doSearch. doSearch sends the text, the index of the checked button and the device
 * language to the app's search URL. The last_search counter, shared by doSearch and its callbacks,
 * lets only the newest request's answer reach the list. Each entry of the answer's "results" array
 * becomes a row. Tapping a row that has both "id" and "establishments_id" opens BeerPage. A row
 * with only "id" returns its "lat" and "lng" to the caller with result code 3 and closes the
 * screen.
 */
package com.syrolix.aumenu.search;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.syrolix.aumenu.AuMenuApp;
import com.syrolix.aumenu.BeerPage;
import com.syrolix.aumenu.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.HyperFontManager;

public class SearchView extends AppCompatActivity {

    private CallbackManager callbackManager;

    private ListView the_list = null;
    private SearchListView adapter = null;
    /**
     * Replaced by a new list on each accepted answer and handed to the adapter through setItems.
     */
    private ArrayList<JSONObject> datas_list;
    /**
     * Counts the requests sent so far. Each doSearch captures the new value so its callback can
     * tell whether a later request has gone out since.
     */
    private int last_search = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_view);

        final Button btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setGravity(Gravity.CENTER);
        Typeface iconFont = HyperFontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
        HyperFontManager.markAsIconContainer(btnClose, iconFont);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        final TextView lblSearch = (TextView) findViewById(R.id.lblSearch);
        lblSearch.setGravity(Gravity.CENTER);
        HyperFontManager.markAsIconContainer(lblSearch, iconFont);

        final RadioGroup radgType = (RadioGroup) findViewById(R.id.rgrpType);

        final EditText txtSearch = (EditText) findViewById(R.id.txtSearch);
        txtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s,int start,int count,int after) {}

            @Override
            public void onTextChanged(CharSequence s,int start,int before,int count) {

                // With no button checked the id is -1, findViewById returns null and indexOfChild
                // gives -1, which is then sent as t. Otherwise the zero-based position of the
                // checked button is sent.
                View radioButton  = findViewById(radgType.getCheckedRadioButtonId());
                int pos = radgType.indexOfChild(radioButton);
                // Answers to earlier texts that arrive after this request is sent are dropped, so
                // the list shows the latest text.
                SearchView.this.doSearch(s.toString(), pos);
                Log.v("HYPERD", s.toString());

            }
        });

        // Changing the type reruns the search with the current text, so the list follows the new
        // type without further typing.
        radgType.setOnCheckedChangeListener (new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                View radioButton = group.findViewById(checkedId);
                int pos = group.indexOfChild(radioButton);
                SearchView.this.doSearch(txtSearch.getText().toString(), pos);
            }
        });


        datas_list = new ArrayList<JSONObject>();
        the_list = (ListView) findViewById(R.id.listSearch);
        // Starts empty; rows arrive only from doSearch answers.
        adapter = new SearchListView(getApplicationContext(), R.layout.search_list_view, datas_list);
        the_list.setAdapter(adapter);
        the_list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                JSONObject object = (JSONObject) the_list.getItemAtPosition(position);

                try {
                    Log.v("HYPERD", object.toString());

                    // A row with both ids is a beer at an establishment, and a row with only "id"
                    // is taken as a place with coordinates. A row with no "id" does nothing when
                    // tapped.
                    if(!object.isNull("id") && !object.isNull("establishments_id")) {

                        Intent i = new Intent(view.getContext(), BeerPage.class);// An Activity context
                        i.putExtra("beer_id", object.getInt("id"));
                        i.putExtra("establishment_id", object.getInt("establishments_id"));
                        startActivity(i);
                        finish();

                    } else if(!object.isNull("id")) {

                        Intent intent = new Intent();
                        intent.putExtra("lat", object.getDouble("lat"));
                        intent.putExtra("lng", object.getDouble("lng"));
                        // Result code 3, carrying lat and lng, goes back to the activity that
                        // started this one for a result.
                        setResult(3, intent);
                        finish();

                    }

                } catch (Exception e) {
                    // A missing "lat" or "lng", or a non-integer id, lands here, and the screen
                    // stays open.
                    Log.e("HYPERD", "Exception Loading GeoJSON : " + e.toString());
                }
            }
        });

    }

    /**
     * Sends one GET per call and replaces the whole list with the answer. Earlier requests are not
     * cancelled, so several can be in flight at once.
     */
    protected void doSearch(String s, int t) {

        // The pre-increment makes this request's number equal last_search when it is sent. For
        // example, the third call gets search = 3. An answer to call 2 that arrives afterwards
        // compares 2 with 3 and returns early.
        final int search = ++last_search;
        // false keeps the library's normal SSL certificate checks; 80 and 443 are the HTTP and
        // HTTPS ports.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        RequestParams params = new RequestParams();
        params.put("s", s);
        params.put("t", t);
        // The language code of the default locale, such as "fr".
        params.put("lang", Locale.getDefault().getLanguage());

        AuMenuApp am_app = (AuMenuApp) getApplication();
        client.get(am_app.url_base + am_app.url_search, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);
                if (search != last_search) {
                    return;
                }
                try {

                    // A null or malformed body ends in the catch below. The list is then left
                    // empty or partly filled, and it is still applied.
                    datas_list = new ArrayList<JSONObject>();
                    Log.v("HYPERD", json.toString());
                    if(json != null && !json.isNull("results")) {
                        JSONArray tmp_json = json.getJSONArray("results");

                        if(tmp_json != null) {
                            for (int i = 0; i < tmp_json.length(); i++) {
                                try {
                                    // An entry that is not an object is skipped without stopping
                                    // the loop.
                                    datas_list.add(tmp_json.getJSONObject(i));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                    Log.e("HYPERD", "Exception Loading GeoJSON : " + e.toString());
                }


                // Runs even after a parse error, so every accepted answer replaces the previous
                // rows.
                adapter.setItems(datas_list);
                the_list.setAdapter(adapter);
                adapter.notifyDataSetChanged();

            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


}

/*
 * Shows one user's favorite beers in a ListView. newInstance stores the user ID in the fragment
 * arguments, and onCreateView reads it back. onCreateView then binds an empty list to an adapter
 * and sends a GET with user_id and the device language. When the JSON array arrives, each element
 * becomes a UserFavoritesBeers that is appended to that same list, and the adapter is notified so
 * the rows appear. Tapping a row opens BeerPage for that beer and its establishment. Each call to
 * onCreateView starts with a new empty list and a new request, so the data is fetched again
 * whenever the view is recreated.
 */
package user.favorites.beers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syrolix.aumenu.AuMenuApp;
import com.syrolix.aumenu.BeerPage;
import com.syrolix.aumenu.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserFavoritesBeersFragment extends Fragment {
    private ListView user_favorites_beers = null;
    private List<UserFavoritesBeers> user_list_favorites_beers_list = null;
    private UserFavoritesBeersListView adapter = null;

    public static UserFavoritesBeersFragment newInstance(int v_ID) {
        UserFavoritesBeersFragment f = new UserFavoritesBeersFragment();

        // Supply the user ID as an argument.
        Bundle b = new Bundle();
        // The key "ID" must match the getInt("ID") read in onCreateView. If the key were missing,
        // getInt would return 0 there.
        b.putInt("ID", v_ID);

        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate (R.layout.user_favorites_beers, container, false);

        // Init favorite beers list
        user_favorites_beers = (ListView) v.findViewById(R.id.user_favorites_beers_list);
        // The adapter uses this list as its backing data. The response handler adds to it and then
        // notifies the adapter, and that is how rows reach the screen.
        user_list_favorites_beers_list = new ArrayList<>();
        adapter = new UserFavoritesBeersListView (v.getContext(), R.layout.user_favorites_beers_list_view, user_list_favorites_beers_list);

        user_favorites_beers.setAdapter(adapter);
        user_favorites_beers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserFavoritesBeers object = (UserFavoritesBeers)user_favorites_beers.getItemAtPosition(position);

                // Only a non-negative beer ID opens the detail page. Tapping a row with a negative
                // ID does nothing.
                if (object.getBeerId() >= 0) {
                    Intent i = new Intent(view.getContext(), BeerPage.class);
                    i.putExtra("beer_id", object.getBeerId());
                    i.putExtra("establishment_id", object.getBeerEstablishmentId());
                    startActivity(i);
                }
            }
        });

        // The last two arguments set the HTTP and HTTPS ports to 80 and 443.
        AsyncHttpClient client = new AsyncHttpClient(false,80,443);
        RequestParams params = new RequestParams ();
        params.put ("user_id", getArguments().getInt("ID"));
        // Sends only the language code of the default locale, for example "fr" for a fr_CA locale,
        // without the country.
        params.put ("lang", Locale.getDefault().getLanguage());

        // getActivity() is non-null here because onCreateView runs while the fragment is attached.
        // The cast requires the application class to be AuMenuApp.
        AuMenuApp am_app = (AuMenuApp)getActivity().getApplication();

        client.get(am_app.url_base + am_app.url_user_favorites_beers,
                params,
                new JsonHttpResponseHandler() {
                    // Expects a top-level JSON array. Each element needs name, type,
                    // establishments_images, establishments_name, id and establishments_id. A
                    // missing key ends the loop in the catch: rows added before it stay in the
                    // list and are shown.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray json) {
                        super.onSuccess(statusCode, headers, json);

                        JSONArray beers_list = json;
                        JSONObject beers = null;

                        try {
                            for (int i = 0; i < beers_list.length(); i++) {
                                beers = beers_list.getJSONObject(i);

                                UserFavoritesBeers user_object = new UserFavoritesBeers(
                                        beers.getString("name"),
                                        beers.getString("type"),
                                        beers.getString("establishments_images"),
                                        beers.getString("establishments_name"),
                                        beers.getInt("id"),
                                        beers.getInt("establishments_id")
                                );
                                user_list_favorites_beers_list.add(user_object);
                            }

                            // Notifies once after the loop, so the list redraws a single time with
                            // every parsed row. Setting the same adapter again makes the ListView
                            // rebind to it.
                            adapter.notifyDataSetChanged();
                            user_favorites_beers.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        } catch(Exception e) {
                            Log.e ("HYPERD", "Exception Loading GeoJSON 0 : " + e.toString());
                            adapter.notifyDataSetChanged();
                        }
                    }

                    // Only prints to standard output. The list stays empty and nothing is shown to
                    // the user.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        System.out.println("HYPERD FAILED");
                        System.out.println("HYPERD " + statusCode);
                        System.out.println("HYPERD " + errorResponse);
                    }
                }
        );

        return (v);
    }
}

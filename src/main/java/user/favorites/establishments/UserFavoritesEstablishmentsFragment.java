/*
 * Shows one user's favorite establishments in a ListView. newInstance stores the user ID in the
 * fragment arguments, and onCreateView reads it back. onCreateView then binds an empty list to an
 * adapter and sends a GET with user_id and the device language. Each element of the returned JSON
 * array becomes a UserFavoritesEstablishments that is appended to the adapter's list, and the
 * adapter is then notified. Tapping a row opens EstablishmentPage for that establishment. Every
 * onCreateView call starts with a new empty list and a new request, so recreating the view fetches
 * the data again.
 */
package user.favorites.establishments;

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
import com.syrolix.aumenu.EstablishmentPage;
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

public class UserFavoritesEstablishmentsFragment extends Fragment {
    private ListView user_favorites_establishments = null;
    private List<UserFavoritesEstablishments> user_list_favorites_establishments_list = null;
    private UserFavoritesEstablishmentsListView adapter = null;

    public static UserFavoritesEstablishmentsFragment newInstance(int v_ID) {
        UserFavoritesEstablishmentsFragment f = new UserFavoritesEstablishmentsFragment();

        // Supply the user ID as an argument.
        Bundle b = new Bundle();
        // The key "ID" must match the getInt("ID") in onCreateView. If the key were missing,
        // getInt would return 0 there.
        b.putInt("ID", v_ID);

        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate (R.layout.user_favorites_establishments, container, false);

        // Init favorite establishments list
        user_favorites_establishments = (ListView) v.findViewById(R.id.user_favorites_establishments_list);
        // This list is the adapter's backing data. Rows added to it in onSuccess appear once the
        // adapter is notified.
        user_list_favorites_establishments_list = new ArrayList<>();
        adapter = new UserFavoritesEstablishmentsListView(v.getContext(), R.layout.user_favorites_establishments_list_view, user_list_favorites_establishments_list);

        user_favorites_establishments.setAdapter (adapter);
        user_favorites_establishments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserFavoritesEstablishments object = (UserFavoritesEstablishments)user_favorites_establishments.getItemAtPosition(position);

                // Only a non-negative establishment ID opens the detail page. Tapping any other
                // row does nothing.
                if (object.getEstablishmentId() >= 0) {
                    Intent i = new Intent(view.getContext(), EstablishmentPage.class);
                    i.putExtra("establishment_id", object.getEstablishmentId());
                    startActivity(i);
                }
            }
        });

        // The last two arguments set the HTTP and HTTPS ports to 80 and 443.
        AsyncHttpClient client = new AsyncHttpClient(false,80,443);
        RequestParams params = new RequestParams ();
        params.put ("user_id", getArguments().getInt("ID"));
        // Sends only the language code of the default locale, for example "fr" for fr_CA.
        params.put ("lang", Locale.getDefault().getLanguage());

        // getActivity() is non-null while onCreateView runs. The cast requires the application
        // class to be AuMenuApp.
        AuMenuApp am_app = (AuMenuApp)getActivity().getApplication();

        client.get(am_app.url_base + am_app.url_user_favorites_establishments,
                params,
                new JsonHttpResponseHandler() {
                    // Expects a top-level JSON array whose elements each have name, images and id.
                    // A missing key jumps to the catch, and the rows added before it stay in the
                    // list.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray json) {
                        super.onSuccess(statusCode, headers, json);

                        JSONArray establishments_list = json;
                        JSONObject establishments = null;

                        try {
                            for (int i = 0; i < establishments_list.length(); i++) {
                                establishments = establishments_list.getJSONObject(i);

                                UserFavoritesEstablishments user_object = new UserFavoritesEstablishments (
                                        establishments.getString("name"),
                                        establishments.getString("images"),
                                        establishments.getInt("id")
                                );
                                user_list_favorites_establishments_list.add(user_object);
                            }

                            // Notifies once after every row has been added, so the list redraws
                            // with the full result. It then rebinds the same adapter.
                            adapter.notifyDataSetChanged();
                            user_favorites_establishments.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        } catch(Exception e) {
                            // The catch only logs. It does not notify the adapter about rows that
                            // were added before the error.
                            Log.e ("HYPERD", "Exception Loading GeoJSON 0 : " + e.toString());
                        }
                    }

                    // Only prints to standard output. The list stays empty and the user sees no
                    // message.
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

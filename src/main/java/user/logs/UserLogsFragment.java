/*
 * Shows a user's log entries in a scrolling list. onCreateView inflates the layout, binds an
 * initially empty list to an adapter, then asks the server for the entries of the user id passed
 * as an argument. The response callback appends each parsed entry to that shared list and notifies
 * the adapter. Tapping an entry that carries a beer id opens the beer page. The fragment must be
 * created through newInstance, because onCreateView reads the id from its arguments.
 */
package user.logs;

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

/**
 * Class UserLogsFragment
 *
 *  UserLogs fragment for menu
 *
 */
public class UserLogsFragment extends Fragment {

    private ListView user_list_logs = null;
    private List<UserLogs> user_list_logs_list = null;
    private UserLogsListView adapter = null;

    public UserLogsFragment() {

    }
    /**
     * Stores the user id under the key "ID", which onCreateView later sends to the server as
     * user_id.
     */
    public static UserLogsFragment newInstance(int id) {
        UserLogsFragment f = new UserLogsFragment();

        // Supply index input as an argument.
        Bundle b = new Bundle();
        b.putInt("ID", id);
        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.user_logs, container, false);

        // Get local elements from the global one
        user_list_logs = v.findViewById(R.id.user_list_logs);

        // Load previous Logs
        user_list_logs_list = new ArrayList<UserLogs>();
        // The adapter keeps a reference to this same list, so entries added to it in the response
        // callback appear after notifyDataSetChanged without needing a new adapter.
        adapter = new UserLogsListView(v.getContext(), R.layout.user_logs_list_view, user_list_logs_list);
        user_list_logs.setAdapter(adapter);


        user_list_logs.setFastScrollEnabled(true);
        user_list_logs.setScrollingCacheEnabled(false);

        user_list_logs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserLogs object = (UserLogs) user_list_logs.getItemAtPosition(position);
                // Entries with a null or negative beer id are ignored: beer id 0 opens the page
                // and -1 does nothing. The establishment extra comes from the beer-establishment
                // id, not from the establishment id.
                if (object.getBeerId() != null && object.getBeerId() >= 0) {
                    Intent i = new Intent(view.getContext(), BeerPage.class);
                    i.putExtra("beer_id", object.getBeerId());
                    i.putExtra("establishment_id", object.getBeerEstablishmentId());
                    startActivity(i);
                }
            }
        });

        // Load user logs list
        AsyncHttpClient client = new AsyncHttpClient(false,80,443);
        // The request is asynchronous: the handler below runs once it completes, so the view is
        // returned before any entries exist.
        RequestParams params = new RequestParams();
        params.put("user_id", getArguments().getInt("ID"));
        // Sends the device language code, such as "en" for an English locale, along with the user
        // id.
        params.put("lang", Locale.getDefault().getLanguage());

        // Requires the host activity's application to be this app's application class, otherwise
        // the cast throws.
        AuMenuApp am_app = (AuMenuApp)getActivity().getApplication();
        client.get(am_app.url_base + am_app.url_user_logs_list, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray json) {
                super.onSuccess(statusCode, headers, json);
                JSONArray logs_list = json;
                try {

                    for (int i = 0; i < logs_list.length(); i++) {
                        JSONObject logs = logs_list.getJSONObject(i);

                        // Maps response keys to constructor arguments, with "beer" becoming the
                        // beer name and "data_id" the beer id. Only data_id and
                        // data_beer_establishments_id may be null; a missing or null
                        // data_establishments_id makes getInt throw and ends the loop.
                        UserLogs user_logs = new UserLogs(
                                logs.getString("date"),
                                logs.getString("name"),
                                logs.getString("images"),
                                logs.getString("beer"),
                                !logs.isNull("data_id")?logs.getInt("data_id"):null,
                                logs.getInt("data_establishments_id"),
                                !logs.isNull("data_beer_establishments_id")?logs.getInt("data_beer_establishments_id"):null
                        );

                        user_list_logs_list.add(user_logs);
                    }
                    adapter.notifyDataSetChanged();



                    // Add the list to the list view
                    user_list_logs.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                } catch (Exception e) {
                    // Entries added before the failing one stay in the list, and the notification
                    // below still shows them.
                    Log.e("HYPERD", "Exception Loading GeoJSON 0 : " + e.toString());
                    adapter.notifyDataSetChanged();


                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // On failure the error is only printed to standard output, and the freshly created
                // list stays empty.
                System.out.println("HYPERD FAILED");
                System.out.println("HYPERD " + statusCode);
                System.out.println("HYPERD " + errorResponse);
            }
        });

        return v;
    }



}

/*
 * Lists entries fetched from the server for one beer at one establishment, and opens a beer page
 * when a row is tapped. onCreateView parses the JSON argument. onActivityCreated attaches an
 * adapter over an empty list, sets the click handler, and then calls loadDatas with the ids from
 * that JSON. loadDatas shows a loading dialog, sends a GET with the ids and the device language,
 * and on success replaces the adapter's rows with the objects in the response's "results" array.
 * Success, both handled failure forms and the fragment's destruction each close the dialog.
 */
package beers;

import android.app.ProgressDialog;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeerOnTaps extends Fragment
{
    private View v = null;
    private JSONObject json;
    private ListView the_list = null;
    private BeerOnTapsListView adapter = null;
    private ProgressDialog progress;
    /**
     * This field is replaced by a new list on each successful response, and the adapter receives
     * the new contents through setItems.
     */
    private ArrayList<JSONObject> datas_list;
    private AuMenuApp app;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        v = inflater.inflate(R.layout.beer_on_taps, container, false);

        try
        {
            // The parsed object is kept so that onActivityCreated can take the request ids from
            // it.
            json = new JSONObject(getArguments().getString("json"));
            Log.v("HYPERD", "LOADED" + json.toString());
        }
        catch(Exception e)
        {
            Log.e("HYPERD", "Exception Loading GeoJSON 0 : " + e.toString());
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The adapter starts on an empty list, so the list stays blank until the server answers.
        datas_list = new ArrayList<JSONObject>();

        // The ListView is looked up in the activity rather than in v, so it must be part of the
        // activity's view hierarchy once the fragment is attached.
        the_list = (ListView) getActivity().findViewById(R.id.listResults);
        adapter = new BeerOnTapsListView(getContext(), R.layout.beer_on_taps_list_view, datas_list);

        the_list.setAdapter(adapter);

        the_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                JSONObject object = (JSONObject) the_list.getItemAtPosition(position);

                try
                {
                    Log.v("HYPERD", object.toString());

                    // Only rows that carry both an "id" and an "establishments_id" open a beer
                    // page, with those two values passed as extras.
                    if (object.isNull("id") == false && object.isNull("establishments_id") == false)
                    {
                        Intent i = new Intent(view.getContext(), BeerPage.class);

                        i.putExtra("beer_id", object.getInt("id"));
                        i.putExtra("establishment_id", object.getInt("establishments_id"));

                        startActivity(i);
                    }
                    else if (object.isNull("id") == false)
                    {
                        Intent intent   =   new Intent();

                        intent.putExtra("lat", object.getDouble("lat"));
                        intent.putExtra("lng", object.getDouble("lng"));
                    }
                }
                catch(Exception e)
                {
                    Log.e("HYPERD", "Exception Loading GeoJSON : " + e.toString());
                }
            }
        });

        try
        {
            // Both keys must be present; if either is missing, no request is sent and the list
            // stays empty.
            loadDatas(json.getInt("data_id"), json.getInt("data_establishment"));
        }
        catch (JSONException e)
        {
            Log.e("HYPERD", "Exception Loading GeoJSON : " + e.toString());
        }
    }

    protected void loadDatas(int id, int establishment)
    {
        // The dialog is indeterminate and kept in a field so that the success path, the failure
        // handlers and onDestroy can all dismiss it.
        progress = ProgressDialog.show(getContext(), "", getResources().getString(R.string.loading_msg), true);

        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();

        params.put("id", id);
        params.put("establishment", establishment);
        // The language is the default locale's language code, for example "fr".
        params.put("lang", Locale.getDefault().getLanguage());

        AuMenuApp am_app = (AuMenuApp) getActivity().getApplication();

        client.get(am_app.url_base + am_app.url_beers_on_taps, params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json)
            {
                super.onSuccess(statusCode, headers, json);

                JSONArray tmp_json;

                try
                {
                    // A new list is built on each response, so a response without "results" ends
                    // in an empty list and clears any earlier rows.
                    datas_list = new ArrayList<JSONObject>();

                    Log.v("HYPERD", json.toString());

                    if (json != null && json.isNull("results") == false)
                    {
                        tmp_json = json.getJSONArray("results");

                        if (tmp_json != null)
                        {
                            for (int i = 0; i < tmp_json.length(); i++)
                            {
                                JSONObject obj;

                                // An entry that is not an object is logged and skipped, and the
                                // remaining entries are kept in order.
                                try
                                {
                                    obj = tmp_json.getJSONObject(i);
                                    datas_list.add(obj);
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    Log.e("HYPERD", "Exception Loading GeoJSON : " + e.toString());
                }

                // These steps run even after an exception above, so the adapter receives whatever
                // was collected and the dialog is closed.
                adapter.setItems(datas_list);
                the_list.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                progress.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                // On this failure the list keeps its current rows, and only the dialog is closed.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                progress.dismiss();

            }

            // An error page that is not JSON, such as HTML, ends the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    // The loading dialog closes with the page; a later answer's dismiss then does nothing.
    @Override
    public void onDestroy()
    {
        if (progress != null)
        {
            progress.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The JSON is stored as a string in the arguments bundle, which survives recreation, and
     * onCreateView parses it back.
     */
    public static BeerOnTaps newInstance(JSONObject v_json)
    {
        BeerOnTaps f = new BeerOnTaps();
        Bundle b = new Bundle();

        b.putString("json", v_json.toString());

        f.setArguments(b);

        return f;
    }
}

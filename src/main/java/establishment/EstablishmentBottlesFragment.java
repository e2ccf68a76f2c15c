/*
 * A tab listing an establishment's bottled beers, grouped under category headers. onCreateView
 * builds an empty list and its adapter, then fetches the bottles for the establishment id in the
 * arguments. The answer's "beers" array holds sections, each with a "category" and a "data" array
 * of bottles. These are flattened into header and bottle rows appended to that same list. Tapping
 * a bottle linked to a beer shows the beer's name and opens BeerPage.
 */
package establishment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrolix.aumenu.AuMenuApp;
import com.syrolix.aumenu.BeerPage;
import com.syrolix.aumenu.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import establishment.bottles.EstablishmentBottles;
import establishment.bottles.EstablishmentBottlesListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class EstablishmentBottlesFragment extends Fragment {

    private int establishment_ID;

    private View rootView = null;
    private ListView establishmentBottlesList = null;
    /**
     * Shared by the adapter and the response handler: the handler appends rows to it directly and
     * then notifies the adapter.
     */
    private List<EstablishmentItem> establishment_bottles_list = null;
    private EstablishmentBottlesListView adapter = null;

    /**
     * The id and title travel in the arguments bundle, which is kept when the system re-creates
     * the fragment, unlike constructor parameters.
     */
    public static EstablishmentBottlesFragment newInstance(int establishmentId, int title) {
        EstablishmentBottlesFragment f = new EstablishmentBottlesFragment();

        Bundle b = new Bundle();
        b.putInt("ID", establishmentId);
        b.putInt("TITLE", title);

        f.setArguments(b);
        return f;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_bottles, container, false);

        establishment_ID = -1;
        // getInt returns 0 when "ID" is absent, so the -1 set above never survives.
        establishment_ID = this.getArguments().getInt("ID");

        TextView title = (TextView) rootView.findViewById(R.id.establishment_bottles_tab_title);
        // TITLE is a string resource id, resolved here with getText.
        title.setText(getText( this.getArguments().getInt("TITLE")));

        establishmentBottlesList = (ListView) rootView.findViewById(R.id.establishmentBottlesList);
        establishment_bottles_list = new ArrayList<EstablishmentItem>();
        adapter = new EstablishmentBottlesListView(rootView.getContext(), R.layout.establishment_bottles_list_view, establishment_bottles_list);
        establishmentBottlesList.setAdapter(adapter);
        establishmentBottlesList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                EstablishmentBottles object = (EstablishmentBottles) establishmentBottlesList.getItemAtPosition(position);

                // Bottles with no linked beer are built below with beer id -1, so this test skips
                // them.
                if(object.getBeerId() >= 0) {

                    Toast.makeText(view.getContext(), object.getBeerName(), Toast.LENGTH_SHORT).show();

                    Intent i = new Intent(view.getContext(), BeerPage.class);// An Activity context
                    Log.e("HYPERD", object.getBeerId() + " establishment : " + object.getBeerEstablishmentId());
                    i.putExtra("beer_id", object.getBeerId());
                    // BeerPage reads the beer's establishment under "establishment_id".
                    i.putExtra("establishment_id", object.getBeerEstablishmentId());
                    startActivity(i);

                }

            }
        });

        // false keeps normal SSL certificate checks; 80 and 443 are the HTTP and HTTPS ports.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        RequestParams params = new RequestParams();
        params.put("establishment", establishment_ID);
        params.put("lang", Locale.getDefault().getLanguage());

        AuMenuApp am_app = (AuMenuApp) getActivity().getApplication();
        client.get(am_app.url_base + am_app.url_bottles, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);

                try {

                    // A missing "beers" key throws, and the catch leaves the list empty.
                    JSONArray bottles_list = json.getJSONArray("beers");

                    if(bottles_list != null) {

                        // Starts empty so the first non-empty category gets a header. For example,
                        // categories "IPA", "IPA", "Stout" give headers before the first and third
                        // sections only.
                        String current_sec = "";

                        for(int i = 0; i < bottles_list.length(); i++) {

                            JSONObject sections = bottles_list.getJSONObject(i);
                            JSONArray datas = sections.getJSONArray("data");

                            // a header is added each time the category changes
                            if(!current_sec.equals(sections.getString("category")) && sections.getString("category").length() > 0) {

                                current_sec = sections.getString("category");
                                EstablishmentListHeader section = new EstablishmentListHeader( current_sec );
                                establishment_bottles_list.add(section);

                            }

                            if(datas != null) {

                                for(int j = 0; j < datas.length(); j++) {
                                    JSONObject bottle = datas.getJSONObject(j);
                                    EstablishmentBottles establishment_bottle;
                                    // When both beer keys are present and non-null, a full row is
                                    // built. Otherwise a name-only row gets beer ids -1, abv -1
                                    // and empty strings, and the click handler ignores it.
                                    if(!bottle.isNull("beer_id") && !bottle.isNull("beer_establishment_id")) {
                                        establishment_bottle = new EstablishmentBottles(
                                                bottle.getInt("id"),
                                                bottle.getInt("establishment_id"),
                                                bottle.getInt("beer_id"),
                                                bottle.getInt("beer_establishment_id"),
                                                bottle.getString("name"),
                                                bottle.getString("establishment"),
                                                bottle.getString("type"),
                                                bottle.getDouble("abv"),
                                                bottle.getString("price")
                                        );
                                    } else {
                                        Log.e("HYPERD", bottle.getString("name"));
                                        establishment_bottle = new EstablishmentBottles(
                                                bottle.getInt("id"),
                                                bottle.getInt("establishment_id"),
                                                -1,-1,
                                                bottle.getString("name"), "", "",
                                                -1,""
                                        );

                                    }
                                    // Rows keep response order, each following its section's
                                    // header.
                                    establishment_bottles_list.add(establishment_bottle);

                                }

                            }

                        }

                        // Rows were added to the backing list directly, not through the adapter,
                        // so notifyDataSetChanged is what makes them appear.
                        establishmentBottlesList.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                    }
                } catch (Exception e) {
                    // A parse error stops the fill partway. Rows added before it stay in the list,
                    // but the adapter is not notified of them.
                    Log.e("HYPERD", "Exception Loading GeoJSON 0 : " + e.toString());
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On failure the list stays empty; the status and body go to standard output.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                System.out.println("HYPERD FAILED");
                System.out.println("HYPERD " + statusCode);
                System.out.println("HYPERD " + errorResponse);

            }
        });

        return rootView;
    }

}

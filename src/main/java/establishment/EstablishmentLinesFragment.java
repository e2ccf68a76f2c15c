/*
 * Shows one establishment's tap lines. onCreateView reads the ID and TITLE arguments from
 * newInstance, binds an empty List<EstablishmentItem> to an EstablishmentLinesListView, installs a
 * click listener, and fetches the app's taps URL asynchronously. The JSON reply becomes
 * EstablishmentListHeader rows for new categories and EstablishmentLine rows for each tap, all
 * appended to the shared list before the adapter is refreshed. Tapping a line that carries a beer
 * ID opens BeerPage with that beer and its establishment.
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

import establishment.taps.EstablishmentLine;
import establishment.taps.EstablishmentLinesListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class EstablishmentLinesFragment extends Fragment {

    private View
            v = null;
    private ListView
            establishmentLinesList = null;
    private List<EstablishmentItem>
            establishment_line_list = null;
    private EstablishmentLinesListView
            adapter = null;
    private int
            establishment_ID;

    /**
     * Stores the establishment ID and a string resource ID for the tab title; onCreateView reads
     * both back.
     */
    public static EstablishmentLinesFragment newInstance(int v_ID, int v_title) {
        final EstablishmentLinesFragment f = new EstablishmentLinesFragment();

        final Bundle b = new Bundle();
        b.putInt("ID", v_ID);
        b.putInt("TITLE", v_title);

        f.setArguments(b);

        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_lines, container, false);

        establishment_ID = -1;
        // When no ID argument exists, Bundle.getInt returns 0 rather than the -1 above.
        establishment_ID = getArguments().getInt("ID");

        TextView title = (TextView) v.findViewById(R.id.establishment_lines_tab_title);
        title.setText(getText(getArguments().getInt("TITLE")));

        establishmentLinesList = (ListView) v.findViewById(R.id.establishmentLinesList);

        // Owned by this fragment and handed to the adapter; only the response handler adds to it.
        establishment_line_list = new ArrayList<>();

        adapter = new EstablishmentLinesListView(v.getContext(), R.layout.establishment_lines_list_view, establishment_line_list);
        establishmentLinesList.setAdapter(adapter);

        establishmentLinesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EstablishmentLine
                        object = (EstablishmentLine) establishmentLinesList.getItemAtPosition(position);

                // Placeholder lines store -1 as beer ID, so tapping a tap with no linked beer does
                // nothing; otherwise a toast names the beer and BeerPage starts.
                if (object.getBeerId() >= 0) {
                    Toast.makeText(view.getContext(), object.getBeerName(), Toast.LENGTH_SHORT).show();

                    Intent i = new Intent(view.getContext(), BeerPage.class);
                    i.putExtra("beer_id", object.getBeerId());
                    // Passes the beer's establishment (data_establishment_id), not this
                    // fragment's.
                    i.putExtra("establishment_id", object.getEstablishmentId());

                    startActivity(i);
                }
            }
        });

        // Arguments: no SSL-check bypass, plain HTTP on port 80, HTTPS on port 443.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        RequestParams params = new RequestParams();
        params.put("establishment", establishment_ID);
        // The query carries the establishment ID and the device language code, for example "de".
        params.put("lang",          Locale.getDefault().getLanguage());

        final AuMenuApp am_app = (AuMenuApp) getActivity().getApplication();

        // The request runs in the background; onCreateView returns the view at once and the
        // handler below fills the list later.
        client.get(am_app.url_base + am_app.url_taps,  params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);

                EstablishmentListHeader
                        header_obj;
                try {
                    JSONObject          taps;
                    JSONArray           taps_list, datas;
                    taps_list                   = json.getJSONArray("taps");

                    // With categories "IPA", "", "IPA", "Stout" only two headers appear: the empty
                    // group adds none and keeps IPA current, so the next IPA group also adds none.
                    String current_sec = "";
                    for (int i = 0; i < taps_list.length(); i++) {
                        JSONObject sections = taps_list.getJSONObject(i);
                        datas               = sections.getJSONArray("data");
                        // Add a header only when a new, non-empty category starts
                        if (!current_sec.equals(sections.getString("category")) && sections.getString("category").length() > 0) {
                            current_sec = sections.getString("category");

                            header_obj = new EstablishmentListHeader(current_sec);
                            establishment_line_list.add(header_obj);
                        }

                        for (int j = 0; j < datas.length(); j++) {
                            taps = datas.getJSONObject(j);
                            EstablishmentLine
                                    establishment_line;

                            // Lines without a linked beer get placeholder values
                            if (!taps.isNull("data_id") && !taps.isNull("establishment")) {
                                // Passes data_lineid, this fragment's establishment_ID, line_no,
                                // data_id, name, establishment, data_establishment_id, type and
                                // abv in that order.
                                establishment_line = new EstablishmentLine(taps.getInt("data_lineid"),
                                        establishment_ID,
                                        taps.getString("line_no"),
                                        taps.getInt("data_id"),
                                        taps.getString("name"),
                                        (!taps.isNull("establishment")?taps.getString("establishment"):""),
                                        taps.getInt("data_establishment_id"),
                                        taps.getString("type"),
                                        taps.getDouble("abv")
                                );
                            } else {
                                // Example:
                                // {"data_lineid":4,"line_no":"4","data_id":null,"name":"Guest"}
                                // becomes a line with beer ID -1, empty establishment and type
                                // strings, establishment ID -1 and ABV -1.0.
                                establishment_line = new EstablishmentLine(taps.getInt("data_lineid"),
                                        establishment_ID,
                                        taps.getString("line_no"),
                                        -1,
                                        taps.getString("name"),
                                        "",
                                        -1,
                                        "",
                                        -1.0
                                );
                            }


                            establishment_line_list.add(establishment_line);
                        }
                    }

                    // The adapter is notified, reattached to the ListView and notified again, so
                    // the new rows are drawn.
                    adapter.notifyDataSetChanged();
                    establishmentLinesList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                } catch (final Exception e) {
                    Log.e("HYPERD", "Exception Loading GeoJSON 0 : " + e.toString());
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                System.out.println("HYPERD " + "FAILED");
                System.out.println("HYPERD " + statusCode);
                System.out.println("HYPERD " + errorResponse);
            }

        });

        return v;
    }

}

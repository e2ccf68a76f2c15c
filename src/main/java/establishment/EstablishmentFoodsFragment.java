/*
 * Shows one establishment's food menu as a list. onCreateView reads the ID and TITLE arguments set
 * by newInstance, binds an empty list to an EstablishmentFoodsListView adapter, and starts an
 * asynchronous GET to the app's foods URL. When the JSON reply arrives, onSuccess walks its
 * category groups. It appends an EstablishmentListHeader for each new category and an
 * EstablishmentFood for each dish to that same list, then tells the adapter to refresh. The view
 * is returned before any data arrives, so the list starts empty and fills in later.
 */
package establishment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syrolix.aumenu.AuMenuApp;
import com.syrolix.aumenu.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import establishment.foods.EstablishmentFood;
import establishment.foods.EstablishmentFoodsListView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class EstablishmentFoodsFragment extends Fragment {

    private View
            v = null;
    private ListView
            establishmentFoodsList = null;
    private ArrayList
            data_list = null;
    private EstablishmentFoodsListView
            adapter = null;
    private int
            establishment_ID;

    /**
     * Create the fragment through this factory so that getArguments() in onCreateView holds both
     * ints; v_title is a string resource ID, not text.
     */
    public static EstablishmentFoodsFragment newInstance(int v_ID, int v_title) {
        final EstablishmentFoodsFragment f = new EstablishmentFoodsFragment();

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_foods, container, false);

        establishment_ID = -1;

        // Bundle.getInt yields 0, not -1, when no ID argument was set.
        establishment_ID = getArguments().getInt("ID");

        TextView title = (TextView) v.findViewById(R.id.establishment_foods_tab_title);
        title.setText(getText(getArguments().getInt("TITLE")));

        establishmentFoodsList = (ListView) v.findViewById(R.id.establishmentFoodsList);

        // Raw list shared with the adapter: the response handler appends header and food rows to
        // it, mixing both types.
        data_list = new ArrayList();

        adapter = new EstablishmentFoodsListView(v.getContext(), R.layout.establishment_foods_list_view, data_list);

        establishmentFoodsList.setAdapter(adapter);

        System.out.println("HYPERD " + "ID: " + establishment_ID);

        // Arguments: no SSL-check bypass, HTTP on port 80, HTTPS on port 443.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        RequestParams params = new RequestParams();
        params.put("establishment", establishment_ID);
        // The server receives the device language code, for example "en", alongside the
        // establishment ID.
        params.put("lang",          Locale.getDefault().getLanguage());

        final AuMenuApp am_app = (AuMenuApp) getActivity().getApplication();

        client.get(am_app.url_base + am_app.url_foods,  params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);
                EstablishmentListHeader
                        section;
                try {
                    System.out.println("HYPERD " + json.toString());

                    JSONObject food;
                    JSONArray foods_list, datas;
                    foods_list    = json.getJSONArray("foods");

                    // Headers are keyed only on a change from the previous group: categories
                    // "Drinks", "Drinks", "Mains", "", "Drinks" yield headers Drinks, Mains,
                    // Drinks, and the empty group's dishes fall under Mains.
                    String current_cat = "";
                    for (int i = 0; i < foods_list.length(); i++) {
                        JSONObject categories   = foods_list.getJSONObject(i);
                        datas                   = categories.getJSONArray("data");
                        // Add a header only when a new, non-empty category starts
                        if (!current_cat.equals(categories.getString("category")) && categories.getString("category").length() > 0) {
                            current_cat = categories.getString("category");

                            section = new EstablishmentListHeader(current_cat);
                            data_list.add(section);
                        }

                        for (int j = 0; j < datas.length(); j++) {
                            // Each dish needs name, price and desc keys; a missing key throws and
                            // ends parsing, leaving earlier rows in the list.
                            food = datas.getJSONObject(j);
                            EstablishmentFood
                                    fb = new EstablishmentFood(food.getString("name"),
                                            food.getString("price"),
                                            food.getString("desc")
                                    );

                            data_list.add(fb);
                        }
                    }

                    establishmentFoodsList.setAdapter(adapter);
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

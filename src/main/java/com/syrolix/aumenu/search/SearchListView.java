/*
 * Turns a list of JSON search results into rows of the search list, writing each object's "text"
 * field and, when it is non-empty, its "detail" field. The adapter keeps its own reference to the
 * list besides the entries held by ArrayAdapter. setItems refills both.
 */
package com.syrolix.aumenu.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syrolix.aumenu.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchListView extends ArrayAdapter<JSONObject> {
    private int layoutResource;
    /**
     * Indexed by getView. It must hold the same entries as the base adapter, because the list view
     * takes its row count from the base class.
     */
    private ArrayList<JSONObject> items;
    private LayoutInflater inflater;

    public SearchListView(Context context, int layoutResource,
                          ArrayList<JSONObject> items) {
        super(context,layoutResource,items);

        this.layoutResource = layoutResource;
        this.items = items;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * A fresh row is inflated on every call instead of reusing convertView. When the entry at
     * position is null, convertView is returned as it came.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final JSONObject item;

        try {
            item = items.get(position);
            if(item != null) {


                v = inflater.inflate(layoutResource, null);

                final TextView text  = (TextView)v.findViewById(R.id.searchText);
                final TextView detail  = (TextView)v.findViewById(R.id.searchDetail);


                if (text != null)text.setText(item.getString("text"));
                // A missing "detail" key makes getString throw. The catch only prints the trace,
                // so the row keeps its text and the detail view keeps what the layout gave it.
                if (detail != null && item.getString("detail").length() > 0) detail.setText(item.getString("detail"));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return v;
    }


    /**
     * Empties and refills the base adapter before swapping the field, so the count and getView
     * read the same entries.
     */
    public void setItems(ArrayList<JSONObject> items) {
        super.clear();
        super.addAll(items);
        this.items = items;
    }


}

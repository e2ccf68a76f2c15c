/*
 * Adapter that turns each JSON object into a row showing its "text" and, when non-empty, its
 * "detail". It keeps its own reference to the row list for getView. setItems replaces both that
 * reference and the base adapter's contents, so the row count and the rows that are read stay in
 * step.
 */
package beers;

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

public class BeerOnTapsListView extends ArrayAdapter<JSONObject>
{
    private ArrayList<JSONObject> items;
    private LayoutInflater vi;
    private int layoutResource;

    public BeerOnTapsListView(Context context, int resource, ArrayList<JSONObject> items)
    {
        super(context, resource, items);

        layoutResource = resource;

        // getView reads rows from this list, so it must hold the same entries as the base adapter;
        // setItems keeps the two in step.
        this.items = items;
        vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        try
        {
            JSONObject object = items.get(position);

            if (object != null)
            {
                // A new row is inflated on every call, without reusing convertView. If the object
                // is null, the given convertView is returned unchanged.
                view = vi.inflate(layoutResource, null);

                TextView text = (TextView) view.findViewById(R.id.lblText);
                TextView detail = (TextView) view.findViewById(R.id.lblDetail);

                if (text != null)
                    text.setText(object.getString("text"));

                // The detail is set only when it is non-empty. A missing "detail" key throws a
                // JSONException, which is caught below after the text has already been set.
                if (detail != null && object.getString("detail").length() > 0)
                    detail.setText(object.getString("detail"));
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        return view;
    }

    public void setItems(ArrayList<JSONObject> v_items)
    {
        super.clear();
        super.addAll(v_items);

        // After clear and addAll the base adapter holds v_items' entries, and items points at
        // v_items itself, so both index the same rows.
        items = v_items;
    }
}

/*
 * Turns a mixed list of food entries and section headers into list rows. getView fetches the item
 * at the position and asks isSection which layout to use. It then casts the item to the matching
 * type and copies its text into the freshly inflated row. The constructor keeps the raw list and a
 * LayoutInflater that every getView call reuses.
 */
package establishment.foods;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syrolix.aumenu.R;

import establishment.EstablishmentItem;
import establishment.EstablishmentListHeader;

import java.util.ArrayList;

public class EstablishmentFoodsListView extends ArrayAdapter<EstablishmentFood> {

    /**
     * Raw list shared with the ArrayAdapter superclass; every element must implement
     * EstablishmentItem, since getView casts each one.
     */
    private ArrayList items;
    private int layoutResource;
    private LayoutInflater vi;

    public EstablishmentFoodsListView(Context context, int resource, ArrayList items) {
        super(context, resource, items);
        this.layoutResource = resource;
        this.items = items;
        // Création d'un LayoutInflater pour les vues de la liste
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never recycled: a new row is inflated for each non-null item, and
        // convertView is returned only when the item is null.
        View v = convertView;
        EstablishmentItem object = (EstablishmentItem) items.get(position);

        // Si l'item existe
        if (object != null) {
            // An item reporting isSection true must be an EstablishmentListHeader, or the cast
            // below throws ClassCastException.
            if (object.isSection()) {
                EstablishmentListHeader o = (EstablishmentListHeader) object;
                v = vi.inflate(R.layout.establishment_foods_list_view_header, null);
                TextView name = (TextView) v.findViewById(R.id.food_header);
                name.setText(o.getName());
            } else {
                EstablishmentFood o = (EstablishmentFood) object;
                // On charge le layout
                v = vi.inflate(layoutResource, null);
                // Each lookup returns null if the layout given as resource lacks that id; the
                // checks below then skip the field.
                TextView name = (TextView) v.findViewById(R.id.food_name);
                TextView price = (TextView) v.findViewById(R.id.food_price);
                TextView desc = (TextView) v.findViewById(R.id.food_desc);

                // On affiche nos informations s'il elles existent
                if (name != null) {
                    name.setText(o.getName());
                }

                if (price != null) {
                    price.setText(o.getPrice());
                }

                if (desc != null) {
                    desc.setText(o.getDescription());
                }
            }
        }
        return v;
    }

}

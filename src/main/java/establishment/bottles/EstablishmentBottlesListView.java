/*
 * Adapter that renders a mixed list of EstablishmentListHeader and EstablishmentBottles objects.
 * getView checks isSection to pick either the header layout or the layout given to the
 * constructor, then fills whichever TextViews that layout contains.
 */
package establishment.bottles;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syrolix.aumenu.R;

import establishment.EstablishmentItem;
import establishment.EstablishmentListHeader;

import java.util.List;

public class EstablishmentBottlesListView extends ArrayAdapter<Object> {

    private List<EstablishmentItem>
            items = null;
    private LayoutInflater
            vi = null;
    private int
            layoutResource;

    public EstablishmentBottlesListView(Context context, int resource, List v_items) {
        super(context, resource, v_items);

        layoutResource  = resource;
        // Kept as List<EstablishmentItem> so getView can call isSection; every element must
        // implement EstablishmentItem.
        items           = v_items;

        vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row view is inflated for every non-null item; convertView is returned only when
        // the item is null.
        View v = convertView;

        EstablishmentItem
            object = items.get(position);

        if (object != null) {
            if (object.isSection()) {
                EstablishmentListHeader
                        o = (EstablishmentListHeader) object;

                            v = vi.inflate(R.layout.establishment_foods_list_view_header, null);

                TextView
                        name = (TextView) v.findViewById(R.id.food_header);

                name.setText(o.getName());
            } else {
                EstablishmentBottles
                        o = (EstablishmentBottles) object;

                    v = vi.inflate(layoutResource, null);

                TextView
                        beer_name = (TextView) v.findViewById(R.id.beer_name),
                        abv = (TextView) v.findViewById(R.id.abv),
                        type = (TextView) v.findViewById(R.id.type),
                        establishment_name = (TextView) v.findViewById(R.id.establishment_name),
                        price = (TextView) v.findViewById(R.id.price);

                // Any of these lookups may find no view in the chosen layout, so each TextView is
                // null-checked before use.
                if (beer_name != null) {
                    beer_name.setText(o.getBeerName());
                }

                // ABV shows only when positive, for example 5.5 becomes "5.5 %"; otherwise the
                // view keeps its layout text.
                if (abv != null && o.getABV() > 0)
                    abv.setText(o.getABV() + " %");

                if (type != null)
                    type.setText(o.getType());

                // An empty price string leaves the price view as inflated.
                if (price != null && o.getPrice().length() > 0)
                    price.setText(o.getPrice());

                if (establishment_name != null)
                    establishment_name.setText(o.getEstablishmentName());
            }
        }

        return v;
    }
}

/*
 * Turns a list of tap lines mixed with section headers into list rows. getView fetches the item at
 * the position and uses isSection to choose between the caller's line layout and the header layout
 * it shares with the foods list. It casts the item to the matching type and copies its fields into
 * the row's text views. The inflater is created once in the constructor and reused by each getView
 * call.
 */
package establishment.taps;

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

public class EstablishmentLinesListView extends ArrayAdapter<Object> {

    private List<EstablishmentItem> items;
    private int layoutResource;
    private LayoutInflater vi;

    /**
     * The list arrives raw and is stored as List<EstablishmentItem>, so an element that does not
     * implement that interface fails only when getView fetches it.
     */
    public EstablishmentLinesListView(Context context, int resource, List items) {
        super(context, resource, items);
        this.layoutResource = resource;
        this.items = items;
        // Création d'un LayoutInflater pour les vues de la liste
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are not recycled: a row is inflated anew for every non-null item, and convertView
        // is returned only when the item is null.
        View v = convertView;
        EstablishmentItem object = items.get(position);

        // Si l'item existe
        if (object!= null) {
            // Pas d'item section
            if (!object.isSection()) {
                EstablishmentLine o = (EstablishmentLine) object;
                // On charge le layout
                v = vi.inflate(layoutResource, null);

                // On affecte les views à nos éléments JAVA
                TextView line_no = (TextView) v.findViewById(R.id.line_no);
                TextView beer_name = (TextView) v.findViewById(R.id.beer_name);
                TextView abv = (TextView) v.findViewById(R.id.abv);
                TextView type = (TextView) v.findViewById(R.id.type);
                TextView establishment_name = (TextView) v.findViewById(R.id.establishment_name);

                // On affiche nos informations s'il elles existent
                if(line_no != null){
                    line_no.setText(o.getLineNo());
                }

                if(beer_name != null){
                    beer_name.setText(o.getBeerName());
                }

                // An ABV of zero or less counts as unknown and leaves the view untouched; 5.5 is
                // shown as "5.5 %" through the default double-to-string conversion.
                if(abv != null && o.getABV() > 0){
                    abv.setText(o.getABV() + " %");
                }

                if(type != null){
                    type.setText(o.getType());
                }

                if(establishment_name != null){
                    establishment_name.setText(o.getEstablishmentName());
                }
            // Cas d'un item section
            }else{
                EstablishmentListHeader o = (EstablishmentListHeader) object;
                // Headers reuse the foods header layout and its food_header view, so that layout
                // must be the same for both lists.
                v = vi.inflate(R.layout.establishment_foods_list_view_header, null);
                TextView name = (TextView) v.findViewById(R.id.food_header);
                name.setText(o.getName());
            }
        }

        return v;
    }


}

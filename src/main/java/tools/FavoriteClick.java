/*
 * Handles the favorite toggle for a beer ('b') or an establishment ('e'). The constructor asks the
 * application whether the target is already a favorite, and a click asks it to toggle the
 * favorite. Both calls pass this object as the listener. Replies arrive through callbackFavorites,
 * which recolors the star and updates the label inside the stored activity. The application must
 * be an AuMenuApp for either call to work.
 */
package tools;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syrolix.aumenu.AuMenuApp;
import com.syrolix.aumenu.R;

import java.util.Map;

import org.json.JSONObject;

public class FavoriteClick implements View.OnClickListener, FavoriteClickListener {

    public Activity activity;
    public JSONObject json;

    public Integer establishment_id;
    public Integer beer_id;
    public Character type;
    public Activity v;
    public Application application;

    /**
     * Missing "establishment_id" or "beer_id" keys leave those ids null. Building the object at
     * once requests the current favorite state, and a type other than 'b' sends a null beer id.
     */
    public FavoriteClick (Application v_application, Map<String, Integer> v_map, Character v_type, Activity v) {
        application = v_application;
        establishment_id = v_map.get("establishment_id");
        beer_id = v_map.get("beer_id");
        type = v_type;
        this.v = v;

        try {
            // Comparing the Character with == 'b' unboxes it, so a null type throws
            // NullPointerException, which the catch below only logs.
            if (type == 'b') {
                ((AuMenuApp) application).isFavorite(this, establishment_id, beer_id, type);
            }else{
                ((AuMenuApp) application).isFavorite(this, establishment_id, null, type);
            }
        }catch (Exception e) {
            Log.e("HYPERD", "Exception Loading GeoJSON 1 : " + e.toString());
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Unlike the constructor, any type other than 'b' or 'e' makes the click do nothing.
            if (type == 'b') {
                ((AuMenuApp) application).actionFavorites(this, establishment_id, beer_id, type);
            }else if(type == 'e'){
                ((AuMenuApp) application).actionFavorites(this, establishment_id, null, type);
            }
        }catch (Exception e) {
            Log.e("HYPERD", "Exception Loading GeoJSON 2 : " + e.toString());
        }
    }

    /**
     * An action of "added" marks the target as a favorite and turns its icon yellow, while any
     * other action resets the icon to white. For beers the label switches between the remove and
     * add strings; for establishments the label shows v_count exactly as received. A null action
     * or type throws, and the exception is only logged.
     */
    public void callbackFavorites(String v_action, String v_count, Character v_type){
        try {
            if (v_action.equals("added")) {
                if (v_type.equals('b')) {
                    TextView icon = (TextView) v.findViewById(R.id.beer_btn_favorites_icon);
                    icon.setTextColor(v.getResources().getColor(R.color.yellow));

                    TextView beer_btn_favorites_text = (TextView) v.findViewById(R.id.beer_btn_favorites_text);
                    beer_btn_favorites_text.setText(v.getResources().getText(R.string.beer_remove_from_favorite));
                } else {
                    Button icon = (Button) v.findViewById(R.id.btnFavorites_icon);
                    TextView text2 = (TextView) v.findViewById(R.id.btnFavorites_text);
                    icon.setTextColor(v.getResources().getColor(R.color.yellow));
                    Log.v("HYPERD D", v_count);
                    text2.setText(v_count);
                    Log.v("HYPERD A", v_count);
                }
            } else {
                if (v_type.equals('b')) {
                    TextView icon = (TextView) v.findViewById(R.id.beer_btn_favorites_icon);
                    icon.setTextColor(Color.WHITE);

                    TextView beer_btn_favorites_text = (TextView) v.findViewById(R.id.beer_btn_favorites_text);
                    beer_btn_favorites_text.setText(v.getResources().getText(R.string.beer_add_to_favorite));
                } else {
                    Button icon = (Button) v.findViewById(R.id.btnFavorites_icon);
                    TextView text2 = (TextView) v.findViewById(R.id.btnFavorites_text);
                    icon.setTextColor(Color.WHITE);
                    Log.v("HYPERD C", v_count);
                    text2.setText(v_count);
                    Log.v("HYPERD B", v_count);
                }
            }
        }catch (Exception e) {
            Log.e("HYPERD", "Exception Loading GeoJSON 555 : " + e.toString());
        }
    }
}

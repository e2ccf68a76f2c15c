/*
 * Builds the rows of the favorite beers list. Each getView call inflates a new row, fills in the
 * establishment, name and type text, and shows the item's image. If the item has no cached bitmap,
 * a HyperAsyncLoadImages task is started with this adapter as its listener and the row position in
 * a map. onImageLoaded uses that position to store the bitmap on the item, so later redraws of the
 * row set it directly instead of loading it again.
 */
package user.favorites.beers;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrolix.aumenu.HyperAsyncLoadImages;
import com.syrolix.aumenu.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tools.HyperLoadImagesListener;

public class UserFavoritesBeersListView extends ArrayAdapter<UserFavoritesBeers> implements HyperLoadImagesListener  {

    private int layoutResource;
    private LayoutInflater vi;

    public UserFavoritesBeersListView (Context context, int resource, List<UserFavoritesBeers> items) {
        super(context, resource, items);
        this.layoutResource = resource;
        this.vi = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        final UserFavoritesBeers object = getItem (position);
        if (object != null) {
            // A new row is inflated on every call. convertView is returned unchanged only when the
            // item is null.
            view = vi.inflate(layoutResource, null);

            ImageView user_favorites_beers_list_img_image = (ImageView)view.findViewById(R.id.user_favorites_beers_list_img_image);
            TextView user_favorites_beers_list_txt_establishment = (TextView)view.findViewById(R.id.user_favorites_beers_list_txt_establishment);
            TextView user_favorites_beers_list_txt_name = (TextView)view.findViewById(R.id.user_favorites_beers_list_txt_name);
            TextView user_favorites_beers_list_txt_type = (TextView)view.findViewById(R.id.user_favorites_beers_list_txt_type);

            // Each view lookup is null-checked, so a row layout that lacks one of these IDs still
            // shows the other fields.
            if (user_favorites_beers_list_txt_establishment != null)
                user_favorites_beers_list_txt_establishment.setText(object.getEstablishmentName());

            if (user_favorites_beers_list_txt_name != null)
                user_favorites_beers_list_txt_name.setText(object.getName());

            if (user_favorites_beers_list_txt_type != null)
                user_favorites_beers_list_txt_type.setText(object.getType());

            // This load has no listener, so its bitmap goes only into the ImageView and is not
            // stored on the item. It passes the same 50.0F as the caching load below.
            if (user_favorites_beers_list_img_image != null)
                new HyperAsyncLoadImages (user_favorites_beers_list_img_image, 50.0F).execute(object.getImages());

            if (user_favorites_beers_list_img_image != null) {
                if (object.getObjImages() == null) {
                    // Remember the row so the loaded bitmap can be cached on its item
                    Map<String,Integer> tmp_data = new HashMap<String,Integer>();
                    tmp_data.put("position", position);
                    new HyperAsyncLoadImages(this,  user_favorites_beers_list_img_image, 50.0F, tmp_data).execute(object.getImages());
                }
                else {
                    user_favorites_beers_list_img_image.setImageBitmap(object.getObjImages());
                }
            }
        }
        return  (view);
    }

    /**
     * Called when a load started in getView finishes. The "position" entry chooses which item
     * receives the bitmap: a load started for row 3 stores into getItem(3).
     */
    @Override
    public void onImageLoaded(Bitmap v_image, Map<String, Integer> v_data) {
        getItem (v_data.get("position")).setObjImages(v_image);
    }
}

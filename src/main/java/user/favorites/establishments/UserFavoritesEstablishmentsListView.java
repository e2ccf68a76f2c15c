/*
 * Builds the rows of the favorite establishments list. Each getView call inflates a new row, sets
 * the name, and shows the item's image. If no bitmap is cached, a HyperAsyncLoadImages task is
 * started with this adapter as its listener and the row position in a map. onImageLoaded later
 * stores the bitmap on the item at that position, so the next redraw takes the cached branch and
 * sets the bitmap directly.
 */
package user.favorites.establishments;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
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

public class UserFavoritesEstablishmentsListView extends ArrayAdapter<UserFavoritesEstablishments> implements HyperLoadImagesListener  {

    private int layoutResource;
    private LayoutInflater vi;

    public UserFavoritesEstablishmentsListView (Context context, int resource, List<UserFavoritesEstablishments> items) {
        super(context, resource, items);
        this.layoutResource = resource;
        this.vi = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        final UserFavoritesEstablishments object = getItem (position);
        if (object != null) {
            // A new row is inflated on every call. convertView is returned unchanged only when the
            // item is null.
            view = vi.inflate(layoutResource, null);

            ImageView user_favorites_establishments_list_img_image = (ImageView)view.findViewById(R.id.user_favorites_establishments_list_img_image);
            TextView user_favorites_establishments_list_txt_name = (TextView)view.findViewById(R.id.user_favorites_establishments_list_txt_name);

            // The lookup is null-checked, so a row layout without the name view still shows the
            // image.
            if (user_favorites_establishments_list_txt_name != null)
                user_favorites_establishments_list_txt_name.setText (object.getName());


            if (user_favorites_establishments_list_img_image != null) {
                // A null bitmap means no load has finished for this item yet. Each redraw before
                // that point starts another load.
                if (object.getObjImages() == null) {
                    // Remember the row so the loaded bitmap can be cached on its item
                    Map<String,Integer> tmp_data = new HashMap<String,Integer>();
                    tmp_data.put("position", position);
                    new HyperAsyncLoadImages(this,  user_favorites_establishments_list_img_image, 50.0F, tmp_data).execute(object.getImages());
                }
                else {
                    Log.v ("HYPERD", "image saved in background");
                    user_favorites_establishments_list_img_image.setImageBitmap(object.getObjImages());
                }
            }
        }
        return  (view);
    }

    /**
     * Runs when a load finishes. The "position" entry selects the item, so a load started for row
     * 2 stores its bitmap into getItem(2).
     */
    @Override
    public void onImageLoaded(Bitmap v_image, Map<String, Integer> v_data) {

        getItem (v_data.get("position")).setObjImages(v_image);
    }
}

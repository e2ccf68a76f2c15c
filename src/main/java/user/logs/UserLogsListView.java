package user.logs;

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

/**
 * Adapter for UserLogs rows. As the image listener, it keeps each loaded bitmap on its item.
 */
public class UserLogsListView extends ArrayAdapter<UserLogs> implements HyperLoadImagesListener {
    private int layoutResource;
    private LayoutInflater vi;

    public UserLogsListView(Context context, int resource, List<UserLogs> items) {
        super(context, resource, items);
        this.layoutResource = resource;
        vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        UserLogs object = getItem(position);

        if (object != null) {
            // A fresh row is inflated on every call and convertView is not reused, so every load
            // targets its own ImageView.
            view = vi.inflate(layoutResource, null);

            ImageView user_log_list_img_image = view.findViewById(R.id.user_log_list_img_image);
            TextView user_log_list_txt_establishment = view.findViewById(R.id.user_log_list_txt_establishment);
            TextView user_log_list_txt_beer = view.findViewById(R.id.user_log_list_txt_beer);
            TextView user_log_list_txt_type = view.findViewById(R.id.user_log_list_txt_type);
            TextView user_log_list_txt_date = view.findViewById(R.id.user_log_list_txt_date);

            if (user_log_list_txt_establishment != null)
                user_log_list_txt_establishment.setText(object.getName());

            if (user_log_list_txt_beer != null)
                user_log_list_txt_beer.setText(object.getBeerName());

            // The type line is always hidden in this list. It is not null-checked, so the row
            // layout must contain it.
            user_log_list_txt_type.setVisibility(View.GONE);

            if (user_log_list_txt_date != null)
                user_log_list_txt_date.setText(object.getDate());

            if (user_log_list_img_image != null) {
                // To more efficient load if we go up and down we save he images cause network query are slow loading
                if (object.getObjImages() == null) {

                    // The position travels with the request so onImageLoaded knows which item gets
                    // the bitmap.
                    Map<String, Integer> tmp_data = new HashMap<String, Integer>();
                    tmp_data.put("position", position);
                    HyperAsyncLoadImages hyper_load_img = new HyperAsyncLoadImages(this, user_log_list_img_image, 50.0f, tmp_data);
                    hyper_load_img.execute(object.getImages());
                } else {
                    user_log_list_img_image.setImageBitmap(object.getObjImages());
                }
            }
        }

        return view;
    }

    /**
     * Receive Image
     *
     * This is the callback of the HyperAsyncLoadImage, it is called after the main request is finished.
     * It stores the loaded image in the item at the position given in data.
     *
     * @param image the loaded image
     * @param data the data passed to the loader, holding the item position
     */
    @Override
    public void onImageLoaded(Bitmap image, Map<String, Integer> data) {
        // data must hold "position", because unboxing a missing value throws. The item at that
        // index when the callback runs receives the image.
        UserLogs object = getItem(data.get("position"));
        object.setObjImages(image);
    }
}

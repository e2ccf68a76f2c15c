/*
 * Shows one beer's details from a JSON object passed in the arguments, and wires up the favorites
 * and rating actions. onCreateView parses that JSON, fills in the name, style, image, description,
 * ingredients and tags, and hides any section whose value is absent or empty. The ABV, IBU and SRM
 * bars are sized later by a layout listener, because their widths depend on measured canvases.
 * onActivityCreated then reuses the parsed JSON to read the establishment and beer ids and the
 * rating, shows the favorites button to logged-in users, and makes the stars open the rating
 * popup.
 */
package beers;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrolix.aumenu.AuMenuApp;
import com.syrolix.aumenu.BeerRatingPopup;
import com.syrolix.aumenu.HyperAsyncLoadImages;
import com.syrolix.aumenu.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.FavoriteClick;
import tools.HyperFontManager;
import tools.RatingDisplay;

public class BeerDetailsFragment extends Fragment
{
    private View v = null;
    private Integer establishment_id = null;
    private Integer beer_id = null;
    private FrameLayout abv_line = null;
    private FrameLayout ibu_line = null;
    private FrameLayout srm_line = null;
    /**
     * Parsed from the "json" argument in onCreateView and read again in onActivityCreated, which
     * the fragment lifecycle calls afterwards, so both methods work from the same object.
     */
    private JSONObject json;
    private RatingDisplay ratingDisplay;
    private AuMenuApp app;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        establishment_id = null;
        beer_id = null;
        // These defaults apply when the beer has no votes or a key is missing: a rating of 0.0
        // with 0 votes.
        Double rating = 0.0;
        int nb_votes = 0;

        try
        {
            establishment_id = json.getInt("data_establishment");
            beer_id = json.getInt("data_id");

            // The rating is read only when there is at least one vote, so with "nb_votes" at 0 it
            // stays 0.0 even if "rating" holds a value. A missing key throws and is swallowed,
            // keeping whatever was read before it; for example, establishment_id is set and
            // beer_id stays null if only "data_id" is absent.
            if (json.getInt("nb_votes") > 0)
            {
                rating = json.getDouble("rating");
                nb_votes = json.getInt("nb_votes");
            }
        }
        catch (JSONException e) {}

        // The favorites icon glyph is drawn with this font, loaded through the application
        // context.
        Typeface iconFont = HyperFontManager.getTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-webfont.ttf");

        // The favorites button is shown and wired only for a logged-in user; otherwise it keeps
        // the visibility set in the layout.
        if (((AuMenuApp)getActivity().getApplication()).isLogged())
        {
            TextView beer_btn_favorites_icon = (TextView) getActivity().findViewById(R.id.beer_btn_favorites_icon);

            beer_btn_favorites_icon.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

            HyperFontManager.markAsIconContainer(beer_btn_favorites_icon, iconFont);

            LinearLayout beer_btn_favorites = (LinearLayout) getActivity().findViewById(R.id.beer_btn_favorites);

            beer_btn_favorites.setVisibility(View.VISIBLE);

            // The click handler receives both ids in a map, and either one may be null if the JSON
            // lacked it.
            Map<String, Integer> map = new HashMap<>();

            map.put("establishment_id", establishment_id);
            map.put("beer_id", beer_id);

            beer_btn_favorites.setOnClickListener(new FavoriteClick(getActivity().getApplication(), map, 'b', getActivity()));
        }

        LinearLayout beer_stars_container = (LinearLayout) getActivity().findViewById(R.id.beer_stars_container);
        ratingDisplay = new RatingDisplay(getActivity(), rating, nb_votes);

        // The login state is checked when the stars are tapped, not when the listener is created,
        // so a login made after the page opened is taken into account.
        beer_stars_container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (((AuMenuApp)getActivity().getApplication()).isLogged())
                {
                    Intent i = new Intent(getContext(), BeerRatingPopup.class);

                    i.putExtra("beer_id", beer_id);
                    i.putExtra("establishment_id", establishment_id);

                    // Request code 1 is passed, but the hosting activity is finished right
                    // afterwards, so this page does not stay open behind the rating popup.
                    startActivityForResult(i, 1);

                    getActivity().finish();
                }
                else
                {
                    new AlertDialog.Builder(getContext()).setMessage(R.string.user_rating_popup_not_logged).setTitle(R.string.alert_box_title).show();
                }
            }
        });
    }

    /**
     * The body is empty and super is not called, so the visibility hint passed in is ignored here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        v = inflater.inflate(R.layout.beer_fragment_details, container, false);

        try
        {
            // Any failure from here on, such as a missing "name" or absent arguments, jumps to the
            // catch below. The later sections then keep their layout defaults, and the view is
            // still returned.
            json = new JSONObject(getArguments().getString("json"));

            TextView beer_name = (TextView) v.findViewById(R.id.beer_name);

            beer_name.setText(json.getString("name"));

            TextView beer_type = (TextView) v.findViewById(R.id.beer_type);

            // Each optional section follows the same rule: it is shown when its key exists, is not
            // JSON null and is non-empty; otherwise it is set to GONE and its padding is cleared.
            if (json.isNull("type") == false && json.getString("type").length() > 0)
            {
                beer_type.setText(json.getString("type"));
            }
            else
            {
                beer_type.setVisibility(View.GONE);
                beer_type.setPadding(0, 0, 0, 0);
            }

            ImageView beer_image = (ImageView) v.findViewById(R.id.beer_image);

            if (json.isNull("images") == false && json.getString("images").length() > 0)
            {
                new HyperAsyncLoadImages(beer_image, 0).execute(json.getString("images"));
            }
            else
            {
                beer_image.setVisibility(View.GONE);
                beer_image.setPadding(0, 0, 0, 0);
            }

            LinearLayout abv_ibu_srm = (LinearLayout) v.findViewById(R.id.abv_ibu_srm);

            // The bars need the canvas widths, which are 0 until layout, so they are sized in a
            // global layout listener. It removes itself once the view has a width and the bars
            // are sized.
            if (
                (json.isNull("abv") == false && json.getString("abv").length() > 0) ||
                (json.isNull("ibu") == false && json.getString("ibu").length() > 0) ||
                (json.isNull("srm") == false && json.getString("srm").length() > 0)
            )
            {
                // The listener is registered when at least one of the three values is present, and
                // inside it each bar still decides separately whether to show.
                ViewTreeObserver vto = v.getRootView().getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new BeerDetailsLayoutListener(v, json));
            }
            else
            {
                abv_ibu_srm.setVisibility(View.GONE);
                abv_ibu_srm.setPadding(0, 0, 0, 0);
            }

            TextView beer_description_text = (TextView) v.findViewById(R.id.beer_description);

            if (json.isNull("desc") == false && json.getString("desc").length() > 0)
            {
                beer_description_text.setText(json.getString("desc"));
            }
            else
            {
                beer_description_text.setVisibility(View.GONE);
                beer_description_text.setPadding(0, 0, 0, 0);
            }

            LinearLayout beer_ingredients = (LinearLayout) v.findViewById(R.id.beer_ingredients);
            TextView beer_ingredients_text = (TextView) v.findViewById(R.id.beer_ingredients_text);

            if (json.isNull("ingredients") == false && json.getString("ingredients").length() > 0)
            {
                beer_ingredients_text.setText(json.getString("ingredients"));
                // This container is made visible explicitly, whatever its default in the layout.
                beer_ingredients.setVisibility(View.VISIBLE);
            }
            else
            {
                beer_ingredients.setVisibility(View.GONE);
                beer_ingredients.setPadding(0, 0, 0, 0);
            }

            LinearLayout beer_tags = (LinearLayout) v.findViewById(R.id.beer_tags);
            TextView beer_tags_text = (TextView) v.findViewById(R.id.beer_tags_text);

            // Tags also reject the literal text "null", which can arrive as a string rather than
            // as JSON null.
            if (json.isNull("tags") == false && json.getString("tags").length() > 0 && !"null".equals(json.getString("tags")))
            {
                beer_tags_text.setText(json.getString("tags"));
            }
            else
            {
                beer_tags.setVisibility(View.GONE);
                beer_tags.setPadding(0, 0, 0, 0);
            }
        }
        catch (Exception e)
        {
            Log.e("HYPERD", "Exception Loading GeoJSON 0 : " + e.toString());
        }

        return v;
    }

    /**
     * The JSON travels as a string in the arguments bundle, which Android keeps when it recreates
     * the fragment; onCreateView parses it back.
     */
    public static BeerDetailsFragment newInstance(JSONObject v_json)
    {
        BeerDetailsFragment f = new BeerDetailsFragment();

        Bundle b = new Bundle();

        b.putString("json", v_json.toString());

        f.setArguments(b);

        return f;
    }

    // Sizes the ABV / IBU / SRM bars once the layout knows the canvas widths
    private class BeerDetailsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private View mainview = null;
        private JSONObject json = null;

        public BeerDetailsLayoutListener(View v_mainview, JSONObject v_json)
        {
            mainview = v_mainview;
            json = v_json;
        }

        @Override
        public void onGlobalLayout()
        {
            try
            {
                int new_width;
                double level;

                LinearLayout abv = (LinearLayout) mainview.findViewById(R.id.abv);

                if (json.isNull("abv") == false && json.getString("abv").length() > 0)
                {
                    FrameLayout abv_line_canvas = (FrameLayout) mainview.findViewById(R.id.abv_line_canvas);
                    FrameLayout abv_line = (FrameLayout) mainview.findViewById(R.id.abv_line);
                    TextView abv_level = (TextView) mainview.findViewById(R.id.abv_level);

                    // The label shows the parsed double, so a value of "5" displays as "5.0 %".
                    abv_level.setText((json.getDouble("abv")) + " %");

                    // Before layout this width is 0, which gives a bar of width 0 until a later
                    // pass.
                    int width = abv_line_canvas.getWidth();

                    level = json.getDouble("abv");

                    // ABV is scaled against 16 and capped at full width. For example, 8 on a 300
                    // px canvas gives a level of 0.5 and a 150 px bar, while 20 fills all 300 px.
                    if (level > 16)
                        level = 1;
                    else
                        level = level / 16;

                    new_width = (int) Math.round(width * level);
                    abv_line.getLayoutParams().width = new_width;
                    // Changing the LayoutParams width alone does not re-measure the bar, which is
                    // why requestLayout is called.
                    abv_line.requestLayout();
                }
                else
                {
                    abv.setVisibility(View.GONE);
                    abv.setPadding(0, 0, 0, 0);
                }

                LinearLayout ibu = (LinearLayout) mainview.findViewById(R.id.ibu);

                if (json.isNull("ibu") == false && json.getString("ibu").length() > 0)
                {
                    FrameLayout ibu_line_canvas = (FrameLayout) mainview.findViewById(R.id.ibu_line_canvas);
                    FrameLayout ibu_line = (FrameLayout) mainview.findViewById(R.id.ibu_line);
                    TextView ibu_level = (TextView) mainview.findViewById(R.id.ibu_level);

                    ibu_level.setText(json.getDouble("ibu") + "");

                    int width = ibu_line_canvas.getWidth();

                    level = json.getDouble("ibu");

                    // IBU uses 100 as its full scale: 45 on a 200 px canvas gives round(90.0), a
                    // 90 px bar.
                    if (level > 100)
                        level = 1;
                    else
                        level = level / 100;

                    new_width = (int) Math.round(width * level);
                    ibu_line.getLayoutParams().width = new_width;
                    ibu_line.requestLayout();
                }
                else
                {
                    ibu.setVisibility(View.GONE);
                    ibu.setPadding(0, 0, 0, 0);
                }

                LinearLayout srm = (LinearLayout) mainview.findViewById(R.id.srm);

                if (json.isNull("srm") == false && json.getString("srm").length() > 0)
                {
                    FrameLayout srm_line_canvas = (FrameLayout) mainview.findViewById(R.id.srm_line_canvas);
                    FrameLayout srm_line = (FrameLayout) mainview.findViewById(R.id.srm_line);
                    TextView srm_level = (TextView) mainview.findViewById(R.id.srm_level);

                    srm_level.setText(json.getDouble("srm") + "");

                    int width = srm_line_canvas.getWidth();

                    level = json.getDouble("srm");

                    // SRM uses 40 as its full scale: 10 on a 400 px canvas gives a 100 px bar, and
                    // anything above 40 fills the canvas.
                    if (level > 40)
                        level = 1;
                    else
                        level = level / 40;

                    new_width = (int) Math.round(width * level);
                    srm_line.getLayoutParams().width = new_width;
                    srm_line.requestLayout();
                }
                else
                {
                    srm.setVisibility(View.GONE);
                    srm.setPadding(0, 0, 0, 0);
                }

                if (mainview.getWidth() > 0)
                {
                    mainview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
            catch (Exception e)
            {
                // A failure in one bar, such as a non-numeric "abv", skips the remaining bars and
                // the removal, so the listener runs again on the next layout pass.
                Log.e("HYPERD", "Exception Loading GeoJSON 999 : " + e.toString());
            }
        }
    }
}

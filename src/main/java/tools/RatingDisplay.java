/*
 * Shows a five-star rating and a vote count inside an activity's layout. The constructor builds
 * grey and yellow star drawables, gathers the five star views in order and renders the first
 * values through changeRating. changeRating can be called again later to refresh the same views.
 */
package tools;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrolix.aumenu.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;

public class RatingDisplay {

    private Double rating = 0.0;
    private int nb_votes = 0;
    private Activity v;
    protected Drawable star_white;
    protected Drawable star_yellow;


    /**
     * Star views from first to fifth; changeRating relies on this order to fill the stars from the
     * left.
     */
    private ArrayList<ImageView> stars;

    public RatingDisplay(Activity v_view, Double v_rating, int v_nb_votes) {
        v = v_view;
        rating = v_rating;
        nb_votes = v_nb_votes;

        star_white = new IconDrawable(v, FontAwesomeIcons.fa_star)
                .colorRes(R.color.mid_grey);
        star_yellow = new IconDrawable(v, FontAwesomeIcons.fa_star)
                .colorRes(R.color.yellow);

        stars = new ArrayList<ImageView>();
        stars.add((ImageView) v.findViewById(R.id.beer_star_1));
        stars.add((ImageView) v.findViewById(R.id.beer_star_2));
        stars.add((ImageView) v.findViewById(R.id.beer_star_3));
        stars.add((ImageView) v.findViewById(R.id.beer_star_4));
        stars.add((ImageView) v.findViewById(R.id.beer_star_5));

        changeRating(rating, nb_votes);
    }


    public void changeRating(Double v_rating, int v_nb_votes) {

        rating = v_rating;
        nb_votes = v_nb_votes;
        v.findViewById(R.id.beer_stars_container);

        // Star i turns yellow when i <= rating, so only whole stars count: 3.7 lights stars 1 to 3
        // and greys 4 and 5, and 0 greys all five. A null rating throws when it is unboxed.
        int i = 1;
        for (ImageView star : stars) {
            if (i > rating) {
                star.setBackground(star_white);
            } else {
                star.setBackground(star_yellow);
            }
            i++;
        }

        // Display votes
        if (nb_votes > 0) {
            TextView beer_star_nb_votes = (TextView) v.findViewById(R.id.beer_star_nb_votes);
            beer_star_nb_votes.setText(nb_votes + " vote(s)");
            beer_star_nb_votes.setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Lets a user rate a beer at one establishment from 0 to 10 with a seek bar, mirrored by ten star
 * images and an "n/10" label. On create it asks AuMenuApp for the user's stored rating, which
 * returns through onUserRatingResponse and moves the seek bar. Submit sends beer, establishment
 * and rating through AuMenuApp. On success, or on cancel, the popup opens a fresh BeerPage for the
 * same ids and closes itself. A save error shows a dialog and leaves the popup open.
 */
package com.syrolix.aumenu;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BeerRatingPopup extends AppCompatActivity implements AuMenuRatingListener {

    /**
     * The ten star views in order, so index 0 is star 1. changeRating colors them by this
     * position.
     */
    protected ArrayList<ImageView> stars;
    /**
     * The current rating as derived from the seek bar (progress / 10), and the value that submit
     * sends.
     */
    protected int rating;
    protected int beer_id;
    protected int establishment_id;

    protected Drawable star_white;
    protected Drawable star_yellow;

    /**
     * Runs before onCreate, so the star list starts empty and is filled there.
     */
    public BeerRatingPopup(){
        this.stars = new ArrayList<ImageView>();
        this.rating = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.beer_rating_popup);

        //Get Datas from parent
        Bundle b = this.getIntent().getExtras();
        // getInt yields 0 for a missing key.
        this.beer_id = b.getInt("beer_id");
        this.establishment_id = b.getInt("establishment_id");

        //First call Rating Values
        Map<String, Integer> tmp_datas = new HashMap<String, Integer>();
        // The stored rating comes back through onUserRatingResponse, which calls changeRating.
        tmp_datas.put("beer_id", this.beer_id);
        tmp_datas.put("establishment_id", this.establishment_id);
        ((AuMenuApp)getApplication()).getUserBeerRating( this, tmp_datas );

        //Prepare Stars images
        this.star_white = new IconDrawable(this, FontAwesomeIcons.fa_star).colorRes(R.color.white);
        this.star_yellow = new IconDrawable(this, FontAwesomeIcons.fa_star).colorRes(R.color.yellow);

        //Map Stars
        ImageView beer_rating_star_1 = (ImageView) this.findViewById(R.id.beer_rating_star_1);
        ImageView beer_rating_star_2 = (ImageView) this.findViewById(R.id.beer_rating_star_2);
        ImageView beer_rating_star_3 = (ImageView) this.findViewById(R.id.beer_rating_star_3);
        ImageView beer_rating_star_4 = (ImageView) this.findViewById(R.id.beer_rating_star_4);
        ImageView beer_rating_star_5 = (ImageView) this.findViewById(R.id.beer_rating_star_5);
        ImageView beer_rating_star_6 = (ImageView) this.findViewById(R.id.beer_rating_star_6);
        ImageView beer_rating_star_7 = (ImageView) this.findViewById(R.id.beer_rating_star_7);
        ImageView beer_rating_star_8 = (ImageView) this.findViewById(R.id.beer_rating_star_8);
        ImageView beer_rating_star_9 = (ImageView) this.findViewById(R.id.beer_rating_star_9);
        ImageView beer_rating_star_10 = (ImageView) this.findViewById(R.id.beer_rating_star_10);
        //Prepare array
        this.stars.add(beer_rating_star_1);
        this.stars.add(beer_rating_star_2);
        this.stars.add(beer_rating_star_3);
        this.stars.add(beer_rating_star_4);
        this.stars.add(beer_rating_star_5);
        this.stars.add(beer_rating_star_6);
        this.stars.add(beer_rating_star_7);
        this.stars.add(beer_rating_star_8);
        this.stars.add(beer_rating_star_9);
        this.stars.add(beer_rating_star_10);
        //Initial display: first five stars yellow, the rest white
        int tmp_i = 1;
        for (ImageView star : this.stars) {
            // tmp_i counts from 1, so star n is white only when n is above 5.
            if( tmp_i > 5 )
                star.setBackground(star_white);
            else
                star.setBackground(star_yellow);
            tmp_i++;
        }

        //Button Submit
        Button beer_rating_btn_submit = (Button)findViewById(R.id.beer_rating_btn_submit);
        beer_rating_btn_submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Save rating
                Map<String, Integer> datas = new HashMap<String, Integer>();
                // Takes the rating at click time; for example, a seek bar at 73 sends 7.
                datas.put("beer_id", beer_id);
                datas.put("establishment_id", establishment_id);
                datas.put("rating", rating);
                ((AuMenuApp)getApplication()).rateBeer(BeerRatingPopup.this, datas);
            }
        });

        //Button Cancel
        Button beer_rating_btn_cancel = (Button)findViewById(R.id.beer_rating_btn_cancel);
        beer_rating_btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel also starts a fresh BeerPage with the same ids, then finish removes the
                // popup from the back stack.
                Intent i = new Intent(BeerRatingPopup.this, BeerPage.class);
                i.putExtra("beer_id", beer_id);
                i.putExtra("establishment_id", establishment_id);
                startActivity(i);
                finish();
            }
        });

        //Set seekbar behavior
        SeekBar beer_rating_seekBar = (SeekBar)findViewById(R.id.beer_rating_seekBar);
        beer_rating_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Integer division: progress 0 to 9 gives 0, 57 gives 5 and 100 gives 10. It
                // always passes true, so changeRating never writes back to the bar, and a
                // programmatic setProgress, which also fires this callback, cannot loop.
                changeRating(progress / 10, true);//Simple rating system, 0 to 10
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        //Load default from seekbar
        this.rating = beer_rating_seekBar.getProgress()/10;
        TextView beer_rating_txt_rating = (TextView) findViewById(R.id.beer_rating_txt_rating);
        beer_rating_txt_rating.setText(this.rating + "/10");

    }

    /**
     * Change the rating
     *
     * @param v_rating Rating value
     * @param v_is_user If change comes from the seekbar
     */
    public void changeRating(int v_rating, Boolean v_is_user){
        // Stars at positions up to the rating turn yellow and the rest white. Rating 3 lights
        // stars 1 to 3, 0 lights none, and any value over 10 lights all ten.
        this.rating = v_rating;
        //Batch stars
        int tmp_i = 1;
        for (ImageView star : this.stars) {
            if( tmp_i > this.rating )
                star.setBackground(star_white);
            else
                star.setBackground(star_yellow);
            tmp_i++;
        }
        //Change text
        TextView beer_rating_txt_rating = (TextView) findViewById(R.id.beer_rating_txt_rating);
        beer_rating_txt_rating.setText(this.rating + "/10");

        Log.v("HYPERD", "Rate Value: "+this.rating);

        //Do we have to change seekBar? (only if the change does not come from it)
        if( ! v_is_user ){
            SeekBar beer_rating_seekBar = (SeekBar)findViewById(R.id.beer_rating_seekBar);
            beer_rating_seekBar.setProgress(this.rating*10);
        }
    }

    @Override
    public void onRatingSaved( String  v_message ){
        //Redirect on same page but with new datas
        Intent i = new Intent(BeerRatingPopup.this, BeerPage.class);
        i.putExtra("beer_id", this.beer_id);
        i.putExtra("establishment_id", this.establishment_id);
        startActivity(i);
        finish();
    }

    @Override
    public void onRatingError( String  v_message ){
        // The popup stays open, so the user can adjust and submit again.
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setMessage( v_message )
                .setTitle( R.string.alert_box_title )
                .show();
    }

    /**
     * Passes false so the seek bar moves to the stored rating. A null response would fail when
     * unboxed to int.
     */
    @Override
    public void onUserRatingResponse( Integer  v_response ){
        //Change set rating with user
        this.changeRating(v_response, false);
    }

}

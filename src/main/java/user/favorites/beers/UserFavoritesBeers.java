/*
 * Holds one favorite beer row. The name, type, image reference, establishment name and both IDs
 * are fixed at construction from the server response. The decoded Bitmap starts null and is filled
 * in later by the list adapter once the image has loaded, so redrawing the row does not download
 * it again.
 */
package user.favorites.beers;

import android.graphics.Bitmap;

public class UserFavoritesBeers {
    private String name;
    private String type;
    private String images;
    private String establishment_name;
    private Integer beer_id;
    private Integer beer_establishment_id;
    /**
     * Stays null until setObjImages is called. The adapter reads a null value as "no image loaded
     * yet" and starts a load.
     */
    private Bitmap obj_images;

    /**
     * Type comes before images here, which differs from the order the fields are declared in.
     * Callers must follow this parameter order.
     */
    public UserFavoritesBeers (	String v_name,
                                 String v_type,
                                 String v_images,
                                 String v_establishment_name,
                                 Integer v_beer_id,
                                 Integer v_beer_establishment_id
                                 ) {

        name = v_name;
        images = v_images;
        establishment_name = v_establishment_name;
        type = v_type;
        beer_id = v_beer_id;
        beer_establishment_id = v_beer_establishment_id;
    }

    public String getName() {
        return (name);
    }

    public String getType() {
        return (type);
    }

    public String getImages() {
        return (this.images);
    }

    public String getEstablishmentName() {
        return (establishment_name);
    }

    public Integer getBeerId() {
        return (beer_id);
    }

    public Integer getBeerEstablishmentId() {
        return (beer_establishment_id);
    }

    public Bitmap getObjImages() {
        return (obj_images);
    }

    public void  setObjImages(Bitmap v_image) {
        obj_images = v_image;
    }
}

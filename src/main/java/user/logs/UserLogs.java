/*
 * Holds one entry of a user's log list as built from a JSON response: text fields and ids are
 * fixed at construction, and a bitmap can be attached later once the entry's image has been
 * loaded.
 */
package user.logs;

import android.graphics.Bitmap;

public class UserLogs {
    private String date = null;
    private String name = null;
    private String images = null;
    private String beer_name = null;
    /**
     * Boxed so it can be null when the entry has no beer; the list fragment opens the beer page
     * only when this is non-null and not negative.
     */
    private Integer beer_id = null;
    private Integer establishment_id = null;
    private Integer beer_establishment_id = null;

    /**
     * Starts null and is filled through setObjImages; while it stays null the list adapter fetches
     * the image again each time the row is drawn.
     */
    private Bitmap obj_images = null;

    public UserLogs(String date, String name, String images, String beer_name, Integer beer_id, Integer establishment_id, Integer beer_establishment_id) {
        this.date = date;
        this.name = name;
        this.images = images;
        this.beer_name = beer_name;
        this.beer_id = beer_id;
        this.establishment_id = establishment_id;
        this.beer_establishment_id = beer_establishment_id;
    }

    public String getDate() {
        return this.date;
    }
    public String getName() {
        return this.name;
    }
    public String getImages() {
        return this.images;
    }
    public String getBeerName() {
        return this.beer_name;
    }
    public Integer getBeerId() {
        return this.beer_id;
    }
    public Integer getEstablishmentId() {
        return this.establishment_id;
    }
    public Integer getBeerEstablishmentId() {
        return this.beer_establishment_id;
    }

    public Bitmap getObjImages() {
        return this.obj_images;
    }
    public void setObjImages(Bitmap image) {
        this.obj_images = image;
    }

}

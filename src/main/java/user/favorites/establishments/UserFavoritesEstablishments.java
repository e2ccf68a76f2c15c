/*
 * Holds one favorite establishment. The name, image reference and ID are set once from the server
 * response. The decoded Bitmap starts null and is filled in by the list adapter after the first
 * image load, so redraws can reuse it.
 */
package user.favorites.establishments;

import android.graphics.Bitmap;

public class UserFavoritesEstablishments {
    private String name;
    private String images;
    private Integer establishment_id;
    private Bitmap obj_images;

    public UserFavoritesEstablishments (	String v_name,
                                    String v_images,
                                    Integer v_establishment_id
    ) {

        this.name = v_name;
        this.images = v_images;
        this.establishment_id = v_establishment_id;
    }

    public String getName() {
        return (this.name);
    }

    public String getImages() {
        return (this.images);
    }

    public Integer getEstablishmentId() {
        return (this.establishment_id);
    }

    public Bitmap getObjImages() {
        return (this.obj_images);
    }

    public void  setObjImages(Bitmap v_image) {
        this.obj_images = v_image;
    }
}

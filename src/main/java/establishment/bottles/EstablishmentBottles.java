/*
 * Holds one bottle entry for a list, with IDs, names, type, ABV and price as given to the
 * constructor; isSection returning false marks it as an item row rather than a header.
 */
package establishment.bottles;

import establishment.EstablishmentItem;

public class EstablishmentBottles implements EstablishmentItem {

    private int
        id = -1,
        establishment_id = -1,
        beer_id = -1,
        beer_establishment_id = -1;
    private String
        beer_name = null,
        establishment_name = null,
        type = null,
        price = null;
    /**
     * ABV is printed with a percent sign by the list adapter, and only when it is above zero, so
     * -1 hides it.
     */
    private double
        abv = -1;

    /**
     * Takes the price last, after ABV, unlike the field order; callers must keep this argument
     * order.
     */
    public EstablishmentBottles(int v_id, int v_establishment_id, int v_beer_id, int v_beer_establishment_id, String v_beer_name, String v_establishment_name, String v_type, double v_abv, String v_price) {
        id = v_id;
        establishment_id = v_establishment_id;
        beer_id = v_beer_id;
        beer_establishment_id = v_beer_establishment_id;
        beer_name = v_beer_name;
        establishment_name = v_establishment_name;
        type = v_type;
        abv = v_abv;
        price = v_price;
    }

    public int getId() {
        return id;
    }

    public int getEstablishmentId() {
        return establishment_id;
    }

    public int getBeerId() {
        return beer_id;
    }

    public int getBeerEstablishmentId() {
        return beer_establishment_id;
    }

    public String getBeerName() {
        return beer_name;
    }

    public String getEstablishmentName() {
        return establishment_name;
    }

    public String getType() {
        return type;
    }

    public double getABV() {
        return abv;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Returning false makes EstablishmentBottlesListView cast this object to EstablishmentBottles
     * and use the item layout.
     */
    @Override
    public boolean isSection() {
        return false;
    }
}

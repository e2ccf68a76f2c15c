/*
 * Holds one food menu entry (name, price and description, all as strings) that the foods list
 * adapter reads to fill a row.
 */
package establishment.foods;

import establishment.EstablishmentItem;

public class EstablishmentFood implements EstablishmentItem {
    private Boolean is_section;
    private String name;
    private String price;
    private String desc;

    public EstablishmentFood(String v_name, String v_price, String v_desc) {
        name = v_name;
        price = v_price;
        desc = v_desc;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return desc;
    }

    /**
     * Always false, so the foods adapter casts this entry to EstablishmentFood and inflates the
     * item layout rather than a header.
     */
    public boolean isSection() {
        return false;
    }

}

/*
 * Describes one tap line at an establishment. It pairs the line's identifiers and number with the
 * beer poured on it (id, name, type, alcohol by volume) and with the establishment's name and id.
 * The taps list adapter reads these getters to fill a row.
 */
package establishment.taps;

import establishment.EstablishmentItem;

public class EstablishmentLine implements EstablishmentItem {
    private int line_id;
    private int line_establishment_id;
    private String line_no;
    private int beer_id;
    private String beer_name;
    private String establishment_name;
    private int establishment_id;
    private String type;
    /**
     * Alcohol by volume; the taps adapter shows it only when it is above zero, so zero or a
     * negative value leaves that view blank.
     */
    private double abv;

    public EstablishmentLine(int v_line_id, int v_line_establishment_id, String v_line_no, int v_beer_id, String v_beer_name, String v_establishment_name, int v_establishment_id, String v_type, double v_abv) {
        line_id = v_line_id;
        line_establishment_id = v_line_establishment_id;
        line_no = v_line_no;
        beer_id = v_beer_id;
        beer_name = v_beer_name;
        establishment_name = v_establishment_name;
        establishment_id = v_establishment_id;
        type = v_type;
        abv = v_abv;
    }

    public int getLineId() {
        return line_id;
    }

    public int getLineEstablishmentId() {
        return line_establishment_id;
    }

    public String getLineNo() {
        return line_no;
    }

    public int getBeerId() {
        return beer_id;
    }

    public String  getBeerName() {
        return beer_name;
    }

    public String getEstablishmentName() {
        return establishment_name;
    }

    public int getEstablishmentId() {
        return establishment_id;
    }

    public String getType() {
        return type;
    }

    public double getABV() {
        return abv;
    }

    /**
     * Always false, so the taps adapter renders this entry with the line layout rather than as a
     * header.
     */
    public boolean isSection() {
        return false;
    }
}

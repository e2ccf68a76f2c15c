/*
 * A list row marking the start of a category, holding just its display name.
 */
package establishment;

public class EstablishmentListHeader implements EstablishmentItem {

    private String
        name = null;

    public EstablishmentListHeader(String v_name) {
        name = v_name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean isSection() {
        return true;
    }
}

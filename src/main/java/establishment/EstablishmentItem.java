/*
 * Lets list adapters tell section headers apart from ordinary item rows.
 */
package establishment;

public interface EstablishmentItem {
    public boolean isSection();
}

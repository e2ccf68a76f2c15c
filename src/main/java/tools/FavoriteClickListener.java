package tools;

/**
 * Receives the outcome of a favorite request: action, count text and target type.
 */
public interface FavoriteClickListener {
    public void callbackFavorites(String v_action, String v_count, Character v_type);
}

package tools;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads fonts from the assets once and puts them on icon views.
 */
public class HyperFontManager {

    private static Map<String, Typeface> typefaces = new HashMap<>();

    public static synchronized Typeface getTypeface(Context v_context, String v_path) {
        Typeface typeface = typefaces.get(v_path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(v_context.getAssets(), v_path);
            typefaces.put(v_path, typeface);
        }
        return typeface;
    }

    /**
     * Sets the font on a TextView (a Button is one), or on each TextView inside a ViewGroup.
     */
    public static void markAsIconContainer(View v_view, Typeface v_typeface) {
        if (v_view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v_view;
            for (int i = 0; i < group.getChildCount(); i++) {
                markAsIconContainer(group.getChildAt(i), v_typeface);
            }
        } else if (v_view instanceof TextView) {
            ((TextView) v_view).setTypeface(v_typeface);
        }
    }
}

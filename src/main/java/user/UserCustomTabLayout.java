/*
 * Re-applies the cached icon font to every TextView in the tab layout after each added tab, so the
 * glyph text of the newly added tab is drawn in that font.
 */
package user;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

import tools.HyperFontManager;

/**
 * The TabLayout of user_section: tab texts are FontAwesome glyphs, shown in that font.
 */
public class UserCustomTabLayout extends TabLayout {

    public UserCustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addTab(@NonNull Tab tab, int position, boolean setSelected) {
        super.addTab(tab, position, setSelected);
        HyperFontManager.markAsIconContainer(this, HyperFontManager.getTypeface(getContext().getApplicationContext(), "fonts/fontawesome-webfont.ttf"));
    }
}

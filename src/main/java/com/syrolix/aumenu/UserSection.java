/*
 * Shows the logged-in user's name, email and picture above a tab bar linked to a pager of four
 * sections. One list of maps with "type", "text" and "icon" keys drives both widgets. Tabs take
 * their labels from "icon", and the adapter uses "type" to pick the fragment and "text" for the
 * page title, so tab index and page index stay aligned. When AuMenuApp has no current user, only
 * the close button is set up.
 */
package com.syrolix.aumenu;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tools.HyperFontManager;

import user.User;
import user.UserCustomTabLayout;
import user.favorites.beers.UserFavoritesBeersFragment;
import user.favorites.establishments.UserFavoritesEstablishmentsFragment;
import user.logs.UserLogsFragment;
import user.settings.UserSettings;

public class UserSection extends AppCompatActivity {
    /**
     * onActivityResult forwards results to this manager only when it is non-null.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_section);

        final Button btnClose = (Button) findViewById(R.id.btnclose);
        btnClose.setGravity(Gravity.CENTER);
        Typeface iconFont = HyperFontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
        HyperFontManager.markAsIconContainer(btnClose, iconFont);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        User user = ((AuMenuApp) getApplication()).getCurrentUser();
        // When there is no user, the header, tabs and pager are left unset.
        if (user != null) {
            System.out.println(user.toString());

            TextView user_name = (TextView) findViewById(R.id.user_name);
            user_name.setText(user.getFirstname() + " " + user.getLastname());

            TextView user_email = (TextView) findViewById(R.id.user_email);
            user_email.setText(user.getEmail());

            ImageView user_img_image = (ImageView) findViewById(R.id.user_img_image);
            // The picture is loaded only for a non-empty image string, because the signup form
            // stores "" when there is no image.
            if (user.getImage() != null && user.getImage().length() > 0) {
                new HyperAsyncLoadImages(user_img_image, 300.0F).execute(user.getImage());
            }

            // Each map holds resource ids: "type" chooses the fragment in getItem, "text" is the
            // page title and "icon" is the tab label.
            final List<Map<String, Integer>> list_tabs = new ArrayList<>();

            Map<String, Integer> map_fa_list = new HashMap<>();
            // The numbers 1 to 4 must match the cases in AuMenuUserPagerAdapter.getItem.
            map_fa_list.put("type", 1);
            map_fa_list.put("text", R.string.user_section_tab_txt_logs);
            map_fa_list.put("icon", R.string.fa_list);
            list_tabs.add(map_fa_list);

            Map<String, Integer> map_fa_building = new HashMap<>();
            map_fa_building.put("type", 2);
            map_fa_building.put("text", R.string.user_section_tab_txt_favorites_establishments);
            map_fa_building.put("icon", R.string.fa_building);
            list_tabs.add(map_fa_building);

            Map<String, Integer> map_fa_beer = new HashMap<>();
            map_fa_beer.put("type", 3);
            map_fa_beer.put("text", R.string.user_section_tab_txt_favorites_beers);
            map_fa_beer.put("icon", R.string.fa_beer);
            list_tabs.add(map_fa_beer);

            Map<String, Integer> map_fa_gear = new HashMap<>();
            map_fa_gear.put("type", 4);
            map_fa_gear.put("text", R.string.user_section_tab_txt_settings);
            map_fa_gear.put("icon", R.string.fa_gear);
            list_tabs.add(map_fa_gear);

            UserCustomTabLayout user_tab_layout = (UserCustomTabLayout) findViewById(R.id.user_tab_layout);

            // Each tab shows its icon glyph as text
            for (Map<String, Integer> t_map_tmp : list_tabs) {
                System.out.println("TYPE: " + String.valueOf(t_map_tmp.get("type")));

                // newTab().setText receives a string resource id, so each tab shows its icon
                // string rather than its "text" title.
                user_tab_layout.addTab(user_tab_layout.newTab().setText(t_map_tmp.get("icon")));
            }

            user_tab_layout.setTabGravity(TabLayout.GRAVITY_FILL);

            final ViewPager user_view_pager = (ViewPager) findViewById(R.id.user_view_pager);
            // The user ID is passed to the adapter and, through newInstance, to every fragment it
            // creates.
            PagerAdapter adapter = new AuMenuUserPagerAdapter(getSupportFragmentManager(), list_tabs, user.getID());
            user_view_pager.setAdapter(adapter);
            // The tabs and pager are linked both ways: swiping the pager selects the matching tab,
            // and the listener below moves the pager when a tab is chosen.
            user_view_pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(user_tab_layout));
            user_tab_layout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    user_view_pager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }



    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the fragment for each page from the shared tab list, using the same indices as the
     * tab layout.
     */
    private class AuMenuUserPagerAdapter extends FragmentStatePagerAdapter {

        private Integer ID = null;
        private List<Map<String, Integer>> list_tabs = null;

        public AuMenuUserPagerAdapter(FragmentManager fm, List<Map<String, Integer>> v_list_tabs, Integer v_ID) {
            super(fm);
            this.ID = v_ID;
            this.list_tabs = v_list_tabs;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment nf = null;
            // The Integer is unboxed for the switch. Any value outside 1 to 4 falls back to the
            // logs fragment.
            switch (list_tabs.get(position).get("type")) {
                case 1:
                    nf = UserLogsFragment.newInstance(ID);
                    break;
                case 2:
                    nf = UserFavoritesEstablishmentsFragment.newInstance(ID);
                    break;
                case 3:
                    nf = UserFavoritesBeersFragment.newInstance(ID);
                    break;
                case 4:
                    nf = UserSettings.newInstance(ID);
                    break;
                default:
                    nf = UserLogsFragment.newInstance(ID);
                    break;
            }

            return nf;
        }

        @Override
        public int getCount() {
            // The count equals the number of tab maps, which is four here.
            return list_tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Map<String, Integer> map_tmp = list_tabs.get(position);

            // Resolves the "text" resource id to the localized title.
            return getText(map_tmp.get("text"));
        }

    }


}

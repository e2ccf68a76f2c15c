/*
 * Gives a view pager one fragment per entry of an establishment's tab list. Each entry maps "type"
 * to a fragment kind and "text" to an integer title passed to that fragment. Every fragment gets
 * the same establishment id. As a FragmentStatePagerAdapter, it may drop off-screen fragments and
 * call getItem again when they return.
 */
package establishment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;
import java.util.Map;

public class AuMenuFrontPagerAdapter extends FragmentStatePagerAdapter {

    private Integer ID = null;
    private List<Map<String, Integer>> tabs;

    public AuMenuFrontPagerAdapter(FragmentManager fm, List<Map<String, Integer>> tabList, Integer establishmentId) {

        super(fm);

        ID = establishmentId;
         tabs = tabList;

    }

    @Override
    public Fragment getItem(int pos) {

        Fragment fragment;
        Map<String, Integer> map_tmp = tabs.get(pos);

        // Type 1 gives lines, 2 foods, 3 bottles and 4 details; any other value falls back to
        // lines. A map with no "type" key unboxes null and throws NullPointerException.
        switch(map_tmp.get("type")){
            case 1:
                fragment = EstablishmentLinesFragment.newInstance(ID, map_tmp.get("text"));
                break;
            case 2:
                fragment = EstablishmentFoodsFragment.newInstance(ID, map_tmp.get("text"));
                break;
            case 3:
                fragment = EstablishmentBottlesFragment.newInstance(ID, map_tmp.get("text"));
                break;
            case 4:
                // The details tab takes no title.
                fragment = EstablishmentDetailsFragment.newInstance(ID);
                break;
            default:
                fragment = EstablishmentLinesFragment.newInstance(ID, map_tmp.get("text"));
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }
}

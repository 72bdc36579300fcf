/*
 * Creates a new page fragment for each position the pager asks for. The page count is whatever the
 * caller passes and is not derived from the switch below.
 */
package pl.rs.sip.softphone.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import pl.rs.sip.softphone.fragments.InviteFragment;
import pl.rs.sip.softphone.fragments.MyNumbersFragment;
import pl.rs.sip.softphone.history.HistoryFragment;

/**
 * Pages of the main screen, in the fixed tab order: 0 get number, 1 messages, 2 request contact.
 */
public class RsPagerAdapter extends FragmentPagerAdapter {

    private final int tabCount;

    public RsPagerAdapter(FragmentManager fm, int tabCount) {
        super(fm);
        this.tabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new MyNumbersFragment();
            case 1:
                return new HistoryFragment();
            case 2:
                return new InviteFragment();
            default:
                // Any count above three makes the pager ask for a position that has no fragment.
                return null;
        }
    }

    @Override
    public int getCount() {
        return tabCount;
    }
}

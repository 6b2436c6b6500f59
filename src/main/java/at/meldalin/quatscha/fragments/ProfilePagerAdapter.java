package at.meldalin.quatscha.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * A simple pager adapter that represents 3 pages in sequence
 */
public class ProfilePagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
    /**
     * the minimum height that the pages should request
     */
    private int minHeight;
    /**
     * the user id of the profile
     */
    private int userId;

    /**
     * minHeight and position are handed to every page so each one can size itself and report its
     * height under its own index.
     */
    public ProfilePagerAdapter(int userId, int minHeight, FragmentManager fm) {
        super(fm);
        this.userId = userId;
        this.minHeight = minHeight;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 2 return null; getCount keeps the pager within that range.
        Fragment result = null;
        if (position == 0) {
            result = ProfileInfoFragment.newInstance(userId, minHeight, position);
        } else if (position == 1) {
            result = ProfileUserTypeFragment.newInstance(userId, minHeight, position);
        } else if (position == 2) {
            result = ProfilePhotoFragment.newInstance(userId, minHeight, position);
        }
        return result;
    }

    @Override
    public int getCount() {
        return 3;
    }
}

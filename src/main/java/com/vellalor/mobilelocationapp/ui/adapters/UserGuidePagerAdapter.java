/*
 * Supplies the five guide pages as new fragment instances, one for each position from 0 to 4. The
 * count of 5 matches the last-page index 4 checked in UserGuideActivity.
 */
package com.vellalor.mobilelocationapp.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.vellalor.mobilelocationapp.ui.fragments.guide.GuidePageFiveFragment;
import com.vellalor.mobilelocationapp.ui.fragments.guide.GuidePageFourFragment;
import com.vellalor.mobilelocationapp.ui.fragments.guide.GuidePageOneFragment;
import com.vellalor.mobilelocationapp.ui.fragments.guide.GuidePageThreeFragment;
import com.vellalor.mobilelocationapp.ui.fragments.guide.GuidePageTwoFragment;

public class UserGuidePagerAdapter extends FragmentPagerAdapter {

    public UserGuidePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new GuidePageOneFragment();
            case 1:
                return new GuidePageTwoFragment();
            case 2:
                return new GuidePageThreeFragment();
            case 3:
                return new GuidePageFourFragment();
            case 4:
                return new GuidePageFiveFragment();
        }

        // Any other position falls back to page one.
        return new GuidePageOneFragment();
    }
}

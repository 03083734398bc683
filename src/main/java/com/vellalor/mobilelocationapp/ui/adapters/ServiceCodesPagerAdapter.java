/*
 * Feeds a view pager exactly four pages, one for each service code, building a new fragment for
 * each position it is asked for. Each page is a ServiceCodesBaseFragment or a subclass of it, so
 * the pages share one layout and differ only in their title and in which code of the model they
 * fill.
 */
package com.vellalor.mobilelocationapp.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.vellalor.mobilelocationapp.ui.fragments.guide.GuidePageOneFragment;
import com.vellalor.mobilelocationapp.ui.fragments.servicecodes.ServiceCodesBaseFragment;
import com.vellalor.mobilelocationapp.ui.fragments.servicecodes.ServiceCodesFourthFragment;
import com.vellalor.mobilelocationapp.ui.fragments.servicecodes.ServiceCodesSecondFragment;
import com.vellalor.mobilelocationapp.ui.fragments.servicecodes.ServiceCodesThirdFragment;

/**
 * Four service-code pages.
 */
public class ServiceCodesPagerAdapter extends FragmentPagerAdapter {

    public ServiceCodesPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem; a count above four with no new case would show the
        // guide fallback page at the extra position.
        return 4;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 to 3 map to the four pages, matching the count of 4.
        switch (position) {
            case 0:
                // Constructing a page also sets its class's static instance field to that page.
                return new ServiceCodesBaseFragment();
            case 1:
                return new ServiceCodesSecondFragment();
            case 2:
                return new ServiceCodesThirdFragment();
            case 3:
                return new ServiceCodesFourthFragment();
        }

        // Returned only for a position outside 0 to 3.
        return new GuidePageOneFragment();
    }
}

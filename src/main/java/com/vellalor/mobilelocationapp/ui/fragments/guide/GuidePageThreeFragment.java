/*
 * Supplies the text of the third guide page; GuidePageOneFragment handles the layout, typeface and
 * Arabic mirroring for every page.
 */
package com.vellalor.mobilelocationapp.ui.fragments.guide;

import com.vellalor.mobilelocationapp.R;

/**
 * Page three of the user guide.
 */
public class GuidePageThreeFragment extends GuidePageOneFragment {

    @Override
    int getText() {
        return R.string.txt_guide_page_three;
    }
}

/*
 * Supplies the text of the fifth guide page; GuidePageOneFragment handles the layout, typeface and
 * Arabic mirroring.
 */
package com.vellalor.mobilelocationapp.ui.fragments.guide;

import com.vellalor.mobilelocationapp.R;

/**
 * Page five of the user guide.
 */
public class GuidePageFiveFragment extends GuidePageOneFragment {

    @Override
    int getText() {
        return R.string.txt_guide_page_five;
    }
}

/*
 * Supplies the text of the second guide page; GuidePageOneFragment handles the layout, typeface
 * and Arabic mirroring.
 */
package com.vellalor.mobilelocationapp.ui.fragments.guide;

import com.vellalor.mobilelocationapp.R;

/**
 * Page two of the user guide.
 */
public class GuidePageTwoFragment extends GuidePageOneFragment {

    @Override
    int getText() {
        return R.string.txt_guide_page_two;
    }
}

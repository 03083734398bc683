/*
 * Supplies the text of the fourth guide page; GuidePageOneFragment handles the layout, typeface
 * and Arabic mirroring.
 */
package com.vellalor.mobilelocationapp.ui.fragments.guide;

import com.vellalor.mobilelocationapp.R;

/**
 * Page four of the user guide.
 */
public class GuidePageFourFragment extends GuidePageOneFragment {

    @Override
    int getText() {
        return R.string.txt_guide_page_four;
    }
}

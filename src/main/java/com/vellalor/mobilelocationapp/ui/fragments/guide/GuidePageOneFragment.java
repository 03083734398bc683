/*
 * Inflates one guide page, fills it with the text from getText and applies the app's regular
 * typeface. Subclasses override only getText, so every page shares this view code.
 */
package com.vellalor.mobilelocationapp.ui.fragments.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.ui.App;

import java.util.Locale;

/**
 * The first page of the user guide; the other pages show their own text in the same layout.
 */
public class GuidePageOneFragment extends Fragment {

    /** The page's text. */
    int getText() {
        return R.string.txt_guide_page_one;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide_page, container, false);
        TextView tvGuide = view.findViewById(R.id.tv_guide);
        // getText returns a string resource id, so setText loads the text through its resource
        // overload.
        tvGuide.setText(getText());
        App.applyRegularTypeface(tvGuide);
        // the guide's pager is mirrored for right-to-left Arabic: mirror the page back
        if (Locale.getDefault().getLanguage().equals("ar")) {
            // Rotating 180 degrees about the Y axis flips the page horizontally, undoing the
            // pager's mirroring in an Arabic locale.
            view.setRotationY(180);
        }
        return view;
    }
}

/*
 * Checks that a saved Arabic choice, with App.language set as at start, gives the main screen its
 * Arabic welcome text and a right-to-left layout. It also checks that the user guide pager, and
 * its first page, are each turned 180 degrees about the Y axis. The two turns cancel out for the
 * page content but mirror the swipe direction.
 */
package com.vellalor.mobilelocationapp.ui.activities;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.vellalor.mobilelocationapp.AppTestBase;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.activities.user_managment.UserGuideActivity;
import com.vellalor.mobilelocationapp.util.PrefsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class MainActivityTest extends AppTestBase {

    @Test
    public void savedArabicShowsTheAppInArabicRightToLeft() {
        PrefsUtils.putString(app, "pref_lang_is", "ar");
        App.language = "ar";
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("هاتفك محمي.", ((TextView) screen.findViewById(R.id.tv_main_welcome)).getText().toString());
        assertEquals(View.LAYOUT_DIRECTION_RTL, screen.getWindow().getDecorView().getLayoutDirection());

        ViewPager guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get().findViewById(R.id.viewpager);
        assertEquals(180f, guide.getRotationY(), 0f);
        assertEquals(180f, guide.getChildAt(0).getRotationY(), 0f);
    }
}

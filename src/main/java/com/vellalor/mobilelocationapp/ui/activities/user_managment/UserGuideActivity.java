/*
 * Runs a five-page swipeable guide with a tab indicator and Next/Skip buttons. onCreate binds the
 * two buttons, builds the pager and tabs, then installs listeners, and every page change refreshes
 * the button labels through updateNavButtons. Leaving the guide, by Skip or by Next on the last
 * page, records that the guide was seen. It then opens the restore-backup screen when the shared
 * user model reports a backup, otherwise the service-codes screen.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.Navigator;
import com.vellalor.mobilelocationapp.ui.adapters.UserGuidePagerAdapter;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;
import com.vellalor.mobilelocationapp.util.PrefsUtils;

import java.util.Locale;

public class UserGuideActivity extends AppCompatActivity implements View.OnClickListener {

    @BindView(R.id.tv_skip)
    TextView tvSkip;
    @BindView(R.id.tv_next)
    TextView tvNext;
    /**
     * Unlike the two buttons, these three are looked up or created by hand in onCreate, not bound
     * by ButterKnife.
     */
    ViewPager viewPager;
    TabLayout tabLayout;
    PagerAdapter pagerAdapter;
    UserAppModel userAppModel;

    private void setListeners() {
        tvNext.setOnClickListener(this);
        tvSkip.setOnClickListener(this);
        App.applyBoldTypeface(tvNext, tvSkip);
        // All three callbacks refresh the buttons, so the labels also follow a drag in progress,
        // not only a settled page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateNavButtons();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                updateNavButtons();
            }

            @Override
            public void onPageScrollStateChanged(int position) {
                updateNavButtons();
            }
        });
    }

    private void updateNavButtons() {
        // Index 4 is the last of the five pages UserGuidePagerAdapter returns; on it Next shows
        // the start text and Skip is hidden.
        if (viewPager.getCurrentItem() == 4) {
            tvNext.setText(getString(R.string.txt_tv_start));
            tvSkip.setVisibility(View.GONE);
        } else {
            tvNext.setText(getString(R.string.txt_tv_next));
            tvSkip.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.tv_next:
                // With 5 pages, from index 3 the test is 5 != 4, so the pager moves to 4; from
                // index 4 it is 5 == 5, so control falls through into the skip case.
                if (pagerAdapter.getCount() != viewPager.getCurrentItem() + 1) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    updateNavButtons();
                    return;
                }
                // on the last page "next" finishes the guide like "skip"

            case R.id.tv_skip:
                PrefsUtils.putBoolean(this, "pref_is_user_guide", true);
                // A null model is treated the same as one without a backup.
                if (userAppModel != null && userAppModel.hasBackup) {
                    Navigator.openRestoreBackup(this,false);
                    break;
                }
                Navigator.openServiceCodes(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guid);
        ButterKnife.bind(this);
        userAppModel = UserAppModel.getInstance();

        // setListeners must run after viewPager is assigned here, because it adds a listener to
        // it.
        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new UserGuidePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        Log.d("language", Locale.getDefault().getLanguage());
        // mirror the pager for right-to-left Arabic
        if (Locale.getDefault().getLanguage().equals("ar"))
            viewPager.setRotationY(180);
        tabLayout = findViewById(R.id.tab_layout);
        // Passing true keeps the tabs in step with the adapter, so the indicator shows one tab per
        // page.
        tabLayout.setupWithViewPager(viewPager, true);

        setListeners();
    }
}

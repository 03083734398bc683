/*
 * Hosts the app's main screen, with a toolbar whose options menu links to the other screens. Each
 * menu entry hands off to Navigator or GeneralUtils and reports the item as handled. The menu
 * titles are restyled with the app's regular typeface when one is loaded.
 */
package com.vellalor.mobilelocationapp.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;

import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.CustomTypefaceSpan;
import com.vellalor.mobilelocationapp.ui.Navigator;
import com.vellalor.mobilelocationapp.util.GeneralUtils;
import com.vellalor.mobilelocationapp.util.LocaleHelper;

/**
 * The main screen: its menu leads to the settings, the anti-theft modes, backup and restore,
 * sharing the app, the website, and signing out.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The saved locale wraps the context only when App.language is set; otherwise the system
        // locale stays.
        super.attachBaseContext(App.language != null ? LocaleHelper.setLocale(newBase) : newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        App.applyRegularTypeface(findViewById(R.id.tv_main_welcome));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // With no regular typeface loaded, the menu titles keep the system font.
        if (App.regularTypeface != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                SpannableString title = new SpannableString(item.getTitle());
                // The span covers the whole title, from index 0 to its length; the inclusive flags
                // would also style text inserted at either end.
                title.setSpan(new CustomTypefaceSpan("", App.regularTypeface), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                item.setTitle(title);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                Navigator.openSettings(this);
                return true;
            case R.id.action_anti_theft:
                Navigator.openAntiTheft(this);
                return true;
            case R.id.action_backup:
                Navigator.openBackup(this, true);
                return true;
            case R.id.action_restore:
                Navigator.openRestoreBackup(this, true);
                return true;
            case R.id.action_share:
                GeneralUtils.shareApp(this);
                return true;
            case R.id.action_website:
                Navigator.openWebsite(this);
                return true;
            case R.id.action_sign_out:
                // Sign-out is left entirely to Navigator.clearUserData; this screen does not
                // finish itself here.
                Navigator.clearUserData(this);
                return true;
            default:
                // Any other item id goes to the default handling of the superclass.
                return super.onOptionsItemSelected(item);
        }
    }
}

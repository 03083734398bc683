/*
 * Application subclass that applies the saved language before the base context is attached. On
 * create, it publishes itself through static fields, loads two asset typefaces and starts
 * GpsService. The static helpers for the keyboard, status bar, alarm, toasts, typefaces and
 * location check read those statics, so they only work once onCreate has run. If typeface loading
 * fails, the typefaces stay null and the apply helpers do nothing.
 */
package com.vellalor.mobilelocationapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.util.LocaleHelper;
import com.vellalor.mobilelocationapp.util.PrefsUtils;
import com.vellalor.mobilelocationapp.util.GeneralUtils;
import com.vellalor.mobilelocationapp.service.GpsService;

public class App extends MultiDexApplication {

    /**
     * Null until onCreate loads them; the apply helpers here and Navigator's snackbars check for
     * null before use.
     */
    public static Typeface regularTypeface, boldTypeface;
    /**
     * Set in onCreate; isLocationEnabled and setStatusBarColor dereference it, so calling them
     * before then throws NullPointerException.
     */
    public static Context appContext;
    public static App instance;

    /**
     * Does nothing when no view in the activity has focus, since the window token comes from the
     * focused view.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity.getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Only acts on Lollipop and later; translucent status must be cleared and system-bar
     * background drawing enabled, or the colour set below does not show.
     */
    public static void setStatusBarColor(Activity activity, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(appContext, resId));
        }
    }

    public static MediaPlayer alarmPlayer = null;
    public static String language = null;

    /**
     * Each call creates a new player and replaces the static reference; the notification is shown
     * before playback is attempted.
     */
    public static void playAlarm(Context context) {
        alarmPlayer = MediaPlayer.create(context, R.raw.bombsarin);
        GeneralUtils.showTheftAlarmNotification();
        try {
            // Start the MediaPlayer.
            alarmPlayer.start();
            alarmPlayer.setVolume(100, 100);
            // Raises the music stream to its maximum; if AudioManager is unavailable, no
            // completion listener is set and the sound plays only once.
            final AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (mAudioManager != null) {
                final int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
                // Restarting on completion and reapplying the maximum volume makes the sound loop
                // for as long as this listener stays attached.
                alarmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        alarmPlayer.start();
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
                    }
                });
            }
        } catch (Exception e) {
            // MediaPlayer.create returns null when the resource cannot be prepared; start() then
            // throws, and that exception is only logged here.
            e.printStackTrace();
        }
    }

    public static void logDebug(String msg) {
        String TAG = "MyTag";
        Log.d(TAG, msg);
    }

    public static void applyRegularTypeface(TextView... childs) {
        if (regularTypeface != null)
            for (int i = 0; i < childs.length; i++)
                childs[i].setTypeface(regularTypeface);
    }

    /**
     * On KitKat and later it reads LOCATION_MODE: any mode other than OFF, such as battery saving,
     * counts as enabled, and a missing setting counts as disabled. Older versions treat a
     * non-empty allowed-providers list like gps,network as enabled, and a null or empty list as
     * disabled.
     */
    public static boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;

            try {
                locationMode = Settings.Secure.getInt(appContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    public static void showToast(String msg) {
        Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show();
    }

    public static void applyBoldTypeface(TextView... childs) {
        if (boldTypeface != null)
            for (int i = 0; i < childs.length; i++)
                childs[i].setTypeface(boldTypeface);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The saved language is read from the raw base context and applied before
        // super.attachBaseContext, because the context passed to super is the one the app then
        // uses. A null value keeps the system locale.
        language = PrefsUtils.getString(base, "pref_lang_is");
        if (language != null)
            base = LocaleHelper.setLocale(base, PrefsUtils.getString(base, "pref_lang_is"));
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Set first so the static helpers, and anything started further down, can use them.
            instance = this;
            appContext = this;
            try {
                if (Typeface.createFromAsset(getAssets(), "cairo-regular.ttf") != null)
                    regularTypeface = Typeface.createFromAsset(getAssets(), "cairo-regular.ttf");
                if (Typeface.createFromAsset(getAssets(), "cairo-bold.ttf") != null)
                    boldTypeface = Typeface.createFromAsset(getAssets(), "cairo-bold.ttf");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // GpsService is started on every process creation; a failure to start it is only
            // logged.
            startService(new Intent(this, GpsService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Static Android helpers shared by screens and services: permission checks and requests, keyboard
 * and typeface handling on views, and phone-number validation that writes into a UserAppModel. The
 * class also posts notifications for foreground services and the anti-theft alarm, and reads
 * ringer, location, battery, version and running-service state. toggleRingerMode,
 * validatePhoneNumber and showTheftAlarmNotification reach the system through the static
 * App.appContext rather than a passed Context, so that context must be set first. hasPermissions
 * is the gate the other util classes call before protected APIs, and like requestPermissions it
 * treats API 22 and below as having nothing to ask.
 */
package com.vellalor.mobilelocationapp.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.countrypicker.CountryCodePicker;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.activities.anti_theft.PinTheftCodeActivity;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;

import java.util.regex.Pattern;

public class GeneralUtils {
    /**
     * Returns null when GET_ACCOUNTS is not granted or no account name fits the platform email
     * pattern; otherwise returns a matching name among accounts of type "com.google".
     */
    public static String getGoogleAccountEmail(Context context) {
        String email = null;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
        AccountManager accountManager;
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        accountManager = AccountManager.get(context);
        Account[] accountsList = accountManager.getAccountsByType("com.google");
        if (accountsList != null && accountsList.length > 0) {

            for (Account account : accountManager.getAccountsByType("com.google")) {
                if (emailPattern.matcher(account.name).matches()) {
                    // The last matching account wins.
                    email = account.name;
                }
            }
        }
        return email;
    }


    /**
     * Flips the ringer between normal and silent: normal becomes silent, and any other mode,
     * vibrate included, becomes normal; with no App.appContext it does nothing.
     */
    public static void toggleRingerMode() {
        if (App.appContext != null) {
            AudioManager audioManager = (AudioManager) App.appContext.getSystemService(Context.AUDIO_SERVICE);
            Log.d("mode:", audioManager.getMode() + "," + audioManager.getRingerMode());
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

            } else {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

            }
        }

    }

    /**
     * Sends plain text made of the share_txt string plus the app's store address through a chooser
     * titled with the same string; a null activity is ignored.
     */
    public static void shareApp(Activity activity) {
        if (activity != null) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            // Intent.EXTRA_TEXT is the desired message body.
            share.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_txt)
                    + " https://play.google.com/store/apps/details?id=com.vellalor.mobilelocationapp");

            activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_txt)));

        }
    }

    /**
     * Asks only above API 22, where runtime permissions exist; the answer reaches the activity's
     * onRequestPermissionsResult under permissionsRequestCode.
     */
    public static void requestPermissions(Activity activity, int permissionsRequestCode, String[] permissionsList) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            ActivityCompat.requestPermissions(activity, permissionsList, permissionsRequestCode);

        }
    }

    /**
     * On API 26 and up registers the channel, which is harmless when it already exists, and
     * promotes the service to foreground with notification id 1 and empty title and text; below
     * API 26 nothing happens.
     */
    public static void startForegroundNotification(Context context, Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "my_channel_01";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("")
                    .build();

            service.startForeground(1, notification);
        }

    }


    /**
     * Requests focus on each view in array order and shows the soft keyboard for every view that
     * accepts it, so when several can take focus the last of them keeps it.
     */
    public static void focusAndShowKeyboard(Context context, View[] viewsToFocus) {

        for (int i = 0; i < viewsToFocus.length; i++) {
            if (viewsToFocus[i].requestFocus()) {

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.showSoftInput(viewsToFocus[i], InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Loads the font from assets on every call; if the asset is missing or a view is null, the
     * exception is printed and any views not yet reached keep their old typeface.
     */
    public static void applyTypeface(Context context, TextView[] textViews) {
        try {
            Typeface font = Typeface.createFromAsset(context.getAssets(), "cairo-regular.ttf");
            for (TextView textView : textViews) {
                textView.setTypeface(font);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Takes the window token from the activity's currently focused view; when no view has focus
     * the keyboard is left as it is.
     */
    public static void hideKeyboard(View view, Activity activity) {
        if (activity.getCurrentFocus() != null)
            ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * An empty list gives true. The SDK test comes first so checkSelfPermission, added in API 23,
     * is never called on older devices, which therefore always get true; otherwise the loop stops
     * at the first permission not granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses the typed text for the picker's region with libphonenumber and returns whether it is
     * a valid number. Only a valid number is written to userObject: country code 1 with national
     * number 2025550123 gives fullMobileNumber "12025550123" and nationalNumber "2025550123".
     */
    public static boolean validatePhoneNumber(MaterialEditText mobileEditText, CountryCodePicker picker, UserAppModel userObject) {

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // An empty field gets the error text here, but parsing still runs and its failure leaves
        // the result false.
        if (TextUtils.isEmpty(mobileEditText.getText().toString())) {
            mobileEditText.setError(App.appContext.getString(R.string.txt_error_phone_number));
        }
        boolean isValidNumber = false;
        try {

            Log.d("country_code", picker.getSelectedCountryNameCode());
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(mobileEditText.getText().toString(), picker.getSelectedCountryNameCode());
            isValidNumber = phoneUtil.isValidNumber(phoneNumber);
            if (!isValidNumber) {
                mobileEditText.setError(App.appContext.getString(R.string.txt_error_phone_number));
                mobileEditText.setErrorColor(Color.RED);

            } else {

                userObject.fullMobileNumber = "" + phoneNumber.getCountryCode() + phoneNumber.getNationalNumber();
                Log.d("phoneNumber:", phoneNumber.getCountryCode() + "" + phoneNumber.getNationalNumber());
                userObject.nationalNumber = "" + phoneNumber.getNationalNumber();
            }
        } catch (NumberParseException e) {
            // A parse failure leaves the result false and userObject unchanged, and sets no error
            // text on the field.
            System.err.println("NumberParseException was thrown: " + e.toString());
        }

        return isValidNumber;
    }

    /**
     * Compares fully qualified class names, so only the exact class counts; a subclass or a
     * same-named class in another package does not match.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i("Service already", "running");
                return true;
            }
        }
        Log.i("Service not", "running");
        return false;
    }

    /**
     * Cancels the app's posted notifications, then posts an ongoing, non-auto-cancelling alert
     * whose tap opens PinTheftCodeActivity with from_theft_alarm set to true.
     */
    public static void showTheftAlarmNotification() {
        NotificationManager notificationManager = (NotificationManager) App.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        Notification.Builder notifyBldr = new Notification.Builder(App.appContext);

        Intent intent = new Intent(App.appContext, PinTheftCodeActivity.class).putExtra("from_theft_alarm", true);

        // The flag is needed because the activity is launched from the application context,
        // outside any activity task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(App.appContext, 0,
                intent, 0);

        // setColor exists only from Lollipop on, so older versions get the launcher icon and no
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            notifyBldr.setColor(Color.BLUE).setSmallIcon(R.drawable.notification_icon);
        } else {
            notifyBldr.setSmallIcon(R.mipmap.ic_launcher);
        }

        notifyBldr.setContentText(App.appContext.getString(R.string.txt_title_anti_theft_pin_code));
        notifyBldr.setContentTitle(App.appContext.getString(R.string.app_name));
        // Only the lights are taken from the defaults and the sound is cleared, so the alert posts
        // without a tone.
        notifyBldr.setDefaults(Notification.DEFAULT_LIGHTS);
        notifyBldr.setAutoCancel(false)
                .setOngoing(true)
                .setSound(null);

        notifyBldr.setContentIntent(pendingIntent);
        Notification notification = notifyBldr.build();

        // The id is the current time cut to an int, so each call posts under a fresh id rather
        // than replacing an earlier alert by id.
        notificationManager.notify((int) System.currentTimeMillis(), notification);

    }

    /**
     * Same GPS-only test as DeviceUtils.isGpsEnabled but with a caller-supplied context;
     * network-only location reads as disabled.
     */
    public static boolean isLocationEnabled(Context context) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns the package's versionCode as a string, for example "42", or null if the lookup
     * throws.
     */
    public static String getAppVersionCode(Context context) {
        String response = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            response = "" + pInfo.versionCode;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * registerReceiver with a null receiver only returns the last sticky ACTION_BATTERY_CHANGED
     * intent and subscribes to nothing. Only AC and USB count as charging; wireless power, or a
     * missing extra that reads as -1, gives false.
     */
    public static boolean isCharging(Context context) {
        //Get status of charging using the battery
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int value = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        boolean isCharging = value == BatteryManager.BATTERY_PLUGGED_AC || value == BatteryManager.BATTERY_PLUGGED_USB;

        return isCharging;
    }


}

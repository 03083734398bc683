/*
 * Keeps a registration token in preferences, pulls a code out of incoming SMS PDUs, and stores a
 * UserAppModel as Gson JSON under a caller-chosen key. Both extract methods read the "pdus" array
 * of an SMS broadcast bundle and join the message bodies in order, then apply different rules.
 * extractPinCode takes the text after a single colon and keeps it only if it is five characters
 * long. extractOtpSms keeps the whole trimmed body only if it is exactly six characters long and
 * also records the sender in the model.
 */
package com.vellalor.mobilelocationapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;

import com.google.gson.Gson;
import com.vellalor.mobilelocationapp.AppConstants;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;

/**
 * Sms Parser Class , Parses sms messages strings and extracts the OTP Code
 */
public class SmsUtils {

    /**
     * Stored under "registration_token_id" through PrefsUtils; getRegistrationToken returns null
     * until it has been saved.
     */
    public static void saveRegistrationToken(Context context, String registrationToken) {

        PrefsUtils.putString(context, "registration_token_id", registrationToken);

    }

    public static String getRegistrationToken(Context context) {

        return PrefsUtils.getString(context, "registration_token_id");

    }

    /**
     * Parse sms message , and try to extract  the otp code
     *
     * @param bundle
     * @return pinCode
     */
    public static String extractPinCode(Bundle bundle) {
        String str = "";

        String pinCode = null;
        // Requires a non-null bundle holding a "pdus" array whose entries are byte arrays.
        Object[] pdus = (Object[]) bundle.get("pdus");
        SmsMessage[] msgs = new SmsMessage[pdus.length];

        for (int i = 0; i < pdus.length; i++) {
            msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

        }
        int len = msgs.length;
        if (len > 0) {
            str = "";
            for (int i = 0; i < len; i++) {

                str += msgs[i].getMessageBody();
            }
        }

        str = str.trim();
        if (str != null) {
            // The joined body must hold exactly one colon: "Code: 12345" gives "12345", while
            // "Code: 12:34" splits into three parts and gives no code.
            String[] split = str.split(":");

            if (split != null) {
                if (split.length == 2) {
                    pinCode = split[1].trim();
                }
            }
        }

        if (pinCode != null) {
            // Only a five-character result survives; "Code: 1234" gives "1234", which is dropped
            // to null.
            if (pinCode.length() != 5) {
                pinCode = null;
            }

        }
        return pinCode;
    }

    /**
     * Parse sms message , and try to extract  the otp code
     *
     * @param bundle
     * @return pinCode
     */
    public static String extractOtpSms(Bundle bundle, UserAppModel userAppModel) {
        String str = "";

        // Without the SMS permissions it requests them when App.appContext is an Activity and
        // returns null before reading the bundle.
        if (!GeneralUtils.hasPermissions(App.appContext, AppConstants.smsPhonePermissions)) {
            if (App.appContext instanceof Activity) {

                GeneralUtils.requestPermissions((Activity) App.appContext, 33, AppConstants.smsPhonePermissions);
            }
            return null;

        }
        String pinCode;
        if (bundle == null) {
            return null;
        }
        Object[] pdus = (Object[]) bundle.get("pdus");
        if (pdus != null) {
            SmsMessage[] msgs = new SmsMessage[pdus.length];

            for (int i = 0; i < pdus.length; i++) {
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

            }
            int len = msgs.length;
            if (len > 0) {
                str = "";
                for (int i = 0; i < len; i++) {
                    // Null messages or bodies are skipped, so one bad PDU does not stop the join.
                    if (msgs[i] == null || msgs[i].getMessageBody() == null) {
                        continue;
                    }

                    str += msgs[i].getMessageBody();
                }

                // The sender comes from the first PDU only and is replaced by its ValidationUtils
                // format; if formatting throws, the raw address set just before stays.
                if (msgs[0] != null && msgs[0].getOriginatingAddress() != null) {
                    try {
                        userAppModel.senderNumber = msgs[0].getOriginatingAddress();
                        userAppModel.senderNumber = ValidationUtils.formatPhoneNumber(userAppModel.senderNumber, true, false);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            str = str.trim();

            // otp code is always 6 digits so
            pinCode = str.length() == 6 ? str : null;

            return pinCode;
        }
        return null;
    }

    /**
     * Same check as PrefsUtils.contains.
     */
    public static boolean hasPreference(Context context, String key) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.contains(key)) {
            return true;
        }
        return false;
    }

    /**
     * Stores the whole model as Gson JSON via apply; a null model is saved as "null", and
     * loadUserModel then returns null.
     */
    public static void saveUserModel(Context context, UserAppModel appUser,
                                     String key) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = gson.toJson(appUser);
        prefs.edit().putString(key, json).apply();
    }

    /**
     * get model user data
     *
     * @param context
     * @return User model
     */
    public static UserAppModel loadUserModel(Context context, String key) {

        // Returns null when the key is absent or stored as null; otherwise Gson builds the model
        // from the saved JSON.
        UserAppModel model = null;
        if (hasPreference(context, key)) {

            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            Gson gson = new Gson();
            String json = prefs.getString(key, null);
            if (!(json == null)) {
                model = gson.fromJson(json, UserAppModel.class);
            }
        }
        return model;
    }
}

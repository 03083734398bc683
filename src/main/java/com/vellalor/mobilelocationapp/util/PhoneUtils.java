/*
 * Static helpers that hand phone actions to the platform: placing a call, sending an SMS and
 * opening a URL. Each checks its preconditions first and returns quietly when one fails. Every
 * exception is printed instead of thrown, so callers get no signal of failure. callNumber and
 * sendSms gate on GeneralUtils.hasPermissions, and sendSms builds its PendingIntents on
 * App.appContext.
 */
package com.vellalor.mobilelocationapp.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.util.Log;

import com.vellalor.mobilelocationapp.AppConstants;
import com.vellalor.mobilelocationapp.ui.App;

import java.util.ArrayList;

public class PhoneUtils {

    /**
     * Returns without calling on null input, missing CALL_PHONE permission, a number
     * ValidationUtils cannot format, or one that fails the digit check below.
     */
    public static void callNumber(Context context, String phoneNumber) {
        if (context == null || phoneNumber == null) {
            return;
        }
        try {
            if (!GeneralUtils.hasPermissions(context, android.Manifest.permission.CALL_PHONE)) {
                return;
            }

            String validatedPhoneNumber = ValidationUtils.formatPhoneNumber(phoneNumber, true, false);

            if (validatedPhoneNumber == null) {
                return;
            }
            // Numbers starting with "095" or "90" gain a leading plus, so "905551234567" becomes
            // "+905551234567".
            if (validatedPhoneNumber.startsWith("095") || validatedPhoneNumber.startsWith("90")) {
                validatedPhoneNumber = '+' + validatedPhoneNumber;
            }
            // Accepts digits with an optional leading plus and an optional dot followed by digits;
            // "+905551234567" passes, while "0555-123" returns here.
            if (validatedPhoneNumber.matches("\\d+(?:\\.\\d+)?") || validatedPhoneNumber.matches("\\+\\d+(?:\\.\\d+)?")) {
                System.out.println("Matches");
            } else {
                System.out.println("No Match");
                return;
            }
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                callIntent.setPackage("com.android.phone");//Call from phone app

            } else {
                callIntent.setPackage("com.android.server.telecom");//call from server (call from background)
            }

            callIntent.setData(Uri.parse("tel:" + validatedPhoneNumber));
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Starting only when resolveActivity finds a handler avoids an
            // ActivityNotFoundException when the pinned package cannot take the intent.
            if (context.getPackageManager() != null && callIntent.resolveActivity(context.getPackageManager()) != null) {

                context.startActivity(callIntent);//call activity and make phone call
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without the SMS permissions it only requests them, and only when App.appContext is an
     * Activity, then returns unsent; a null body also sends nothing.
     */
    public static void sendSms(String smsTo, String smsBody) {

        try {
            if (!GeneralUtils.hasPermissions(App.appContext, AppConstants.smsPhonePermissions)) {
                if (App.appContext instanceof Activity) {

                    GeneralUtils.requestPermissions((Activity) App.appContext, 33, AppConstants.smsPhonePermissions);

                }
                return;
            }
            SmsManager smsManager = SmsManager.getDefault();
            if (smsBody == null) {
                return;
            }
            // Split long sms into parts
            ArrayList<String> parts = smsManager.divideMessage(smsBody);
            int numParts = parts.size();

            final ArrayList<PendingIntent> sentPI = new ArrayList<PendingIntent>();
            final ArrayList<PendingIntent> deliveredPI = new ArrayList<PendingIntent>();
            // Every part gets a sent and a delivered PendingIntent, but they share request code 0
            // and one action per kind, so the system returns the same PendingIntent for every part
            // of a given kind.
            for (int i = 0; i < numParts; i++) {

                Intent sentIntent = new Intent("com.vellalor.SMS_SENT_ACTION");
                sentPI.add(PendingIntent.getBroadcast(App.appContext, 0,
                        sentIntent, 0));

                Intent deliveredIntent = new Intent("com.vellalor.SMS_DELIVERED_ACTION");
                deliveredPI.add(PendingIntent.getBroadcast(App.appContext, 0,
                        deliveredIntent, 0));
            }

            try {
                smsManager.sendMultipartTextMessage(smsTo, null, parts, sentPI, deliveredPI);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.d("sendsmsto", (smsTo + " sms body: " + smsBody));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens a viewer only for an Activity context; other contexts, null included, are ignored, and
     * a null url or no app able to open it ends in the catch.
     */
    public static void openUrl(Context context, String url) {
        try {
            if(context!=null && context instanceof Activity){
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(browserIntent);
            }
        } catch (Exception e) {
          e.printStackTrace();
        }
    }
}

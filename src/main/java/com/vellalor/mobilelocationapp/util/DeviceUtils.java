/*
 * Static helpers that read facts about the device and check location settings, keeping no state
 * between calls. getDeviceName and getDeviceId describe the handset, and getIpAddress scans the
 * network interfaces for a non-loopback address. checkLocationSettings asks Play Services whether
 * high-accuracy location is satisfied and starts the system resolution dialog when it is not.
 * isGpsEnabled goes through the shared App.appContext, so that context must be set before it is
 * called.
 */
package com.vellalor.mobilelocationapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.vellalor.mobilelocationapp.AppConstants;
import com.vellalor.mobilelocationapp.ui.App;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DeviceUtils {
    /**
     * Upper-cases only the first character and leaves the rest as is; null or empty input gives an
     * empty string, "acme" gives "Acme", and "Acme" is returned unchanged.
     */
    private static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive and avoids repeating the maker: manufacturer "acme"
        // with model "acme one" gives "Acme one", and with model "one" also gives "Acme one".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns null unless every permission in AppConstants.locationPhoneAccountPermissions is
     * granted; otherwise builds a UUID whose most significant half comes from the ANDROID_ID hash
     * and whose least significant half carries the telephony device id hash shifted left by 32.
     */
    public static String getDeviceId(Context context) {
        if (!GeneralUtils.hasPermissions(context, AppConstants.locationPhoneAccountPermissions)) {
            return null;
        }

        String tmDevice, androidId;
        // String concatenation turns a null id into the text "null", so the hashCode calls below
        // cannot throw.
        tmDevice = "" + ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | "".hashCode());
        return deviceUuid.toString();
    }

    /**
     * Walks the interfaces and their addresses in enumeration order and returns the first
     * non-loopback address of the requested family, upper-cased; an empty string means none
     * matched or the enumeration threw.
     */
    public static String getIpAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = addr instanceof Inet4Address;
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // For example "fe80::1%wlan0" is upper-cased to "FE80::1%WLAN0"
                                // and then cut at the percent sign to "FE80::1".
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        } // for now eat exceptions
        return "";
    }

    /**
     * Builds a high-accuracy request with a 30-second interval and a 5-second fastest interval and
     * submits it to the settings API; the check is asynchronous, so this method returns before
     * onResult runs.
     */
    public static void checkLocationSettings(
            final Activity activity,
            GoogleApiClient mainActivityGoogleClientApi, final int requestCode) {

        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(30000L);
        mLocationRequest.setFastestInterval(5000L);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mainActivityGoogleClientApi, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                // Only RESOLUTION_REQUIRED is acted on; success or any other status code ends the
                // callback with no action and nothing reported to the caller.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(activity, requestCode);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                            Log.d("", e.toString());
                        }
                        break;
                }
            }

        });
    }

    /**
     * Checks only the GPS provider, so a device that locates through network providers alone still
     * reads as disabled.
     */
    public static boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) App.appContext.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}

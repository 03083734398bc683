/*
 * Names the keys that screens use for intent extras. It also groups the permissions requested in
 * one go: location alone; location with phone state plus accounts, calls or contacts; and SMS with
 * location or phone state. Every location set lists both fine and coarse location. GpsService
 * checks only fine location before it asks for fixes, and only phone state before it reads the SIM
 * serial.
 */
package com.vellalor.mobilelocationapp;

import android.Manifest;

/**
 * Intent extras and the permission sets that the screens ask for together.
 */
public class AppConstants {

    public static final String mobileNumberExtra = "mobile_number";
    public static final String registrationTypeExtra = "registration_type";
    public static final String changeNumExtra = "change_num";
    public static final String fromMainExtra = "from_main";

    public static final String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    public static final String[] locationPhonePermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE};

    public static final String[] locationPhoneAccountPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS};

    public static final String[] locationPhoneCallPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE};

    public static final String[] locationPhoneContactsPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS};

    public static final String[] smsAndLocationPermissions = {
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    public static final String[] smsPhonePermissions = {
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE};
}

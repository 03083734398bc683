/*
 * Holds one process-wide, mutable user record that every screen reads and writes through its
 * public fields, so a value set on one screen is seen by all later ones. Nothing here checks or
 * resets the fields: they start as null, zero or false until some screen fills them.
 */
package com.vellalor.mobilelocationapp.ui.models;

import android.location.Location;

import com.vellalor.mobilelocationapp.apis_connections.auth.AuthData;

/**
 * The signed-in or signing-up user, shared by the screens and kept with Gson by SmsUtils.
 */
public class UserAppModel {

    private static UserAppModel instance;

    /**
     * Synchronized so two threads calling it first at the same moment cannot each create a model.
     * After the first call the same object is always returned.
     */
    public static synchronized UserAppModel getInstance() {
        if (instance == null) {
            instance = new UserAppModel();
        }
        return instance;
    }

    public String email;
    public String password;
    public String fullName;
    public String socialId;
    public int loginType;
    public String accountEmail;
    /** ISO 3166 alpha-2 code of the user's country. */
    public String countryCode;
    /** ISO code of the trusted number's country (Settings). */
    public String countryNameCode;
    public String fullMobileNumber;
    public String nationalNumber;
    public String userId;
    public String userCode;
    public boolean existingUser;
    public int sentMessagesCount;
    public int remainingMessagesCount;
    public int attemptCount;
    public String verifiedEmail;
    public boolean hasBackup;
    /** Where the user was last seen; not kept with the model. */
    public transient Location location;
    public AuthData sessionData;
    public String senderNumber;
    public String selectedBackupNumber;
    public String firstCode;
    public String secondCode;
    public String thirdCode;
    public String fourthCode;
}

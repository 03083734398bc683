/*
 * Tags each callback with the call it answers. AUTH_REFRESH marks a refreshed token, with the
 * failed call given as the data.
 */
package com.vellalor.mobilelocationapp.apis_connections;

/**
 * The calls of the app's API, as the replies name them.
 */
public enum CommandTypes {
    LOGIN,
    REGISTER_USER,
    ACTIVE_USER,
    ACTIVE_EMAIL_USER,
    RESEND_ACTIVATION_CODE,
    CHANGE_MOBILE_NUM,
    FORGET_PASSWORD,
    SAVE_CODE,
    BACKUP_CONTACTS,
    GET_USER_BACKUP,
    RESTORE_CONTACTS,
    AUTH_REFRESH
}

/*
 * Form checks that each return a localized message from the string resources, or "" on success, so
 * callers can test the result with isEmpty and show it directly. formatPhoneNumber is the
 * exception: it normalizes a number and signals rejection with null.
 */
package com.vellalor.mobilelocationapp.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.vellalor.mobilelocationapp.R;

/**
 * Checks of the sign-in and sign-up fields: each returns the error to show, or an empty string
 * when the value passes.
 */
public class ValidationUtils {

    private static final int MIN_PASSWORD_LENGTH = 6;

    public static String getEmptyError(Context context, String value, String fieldName) {
        return TextUtils.isEmpty(value) ? context.getString(R.string.error_empty_field, fieldName) : "";
    }

    public static String getEmailError(Context context, String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() ? "" : context.getString(R.string.error_invalid_email);
    }

    public static String getPasswordError(Context context, String password) {
        // Only the character count is checked: "123456" passes, while "12345" gets the message
        // filled with 6.
        return password.length() >= MIN_PASSWORD_LENGTH ? "" : context.getString(R.string.error_invalid_password, MIN_PASSWORD_LENGTH);
    }

    /**
     * Letters and spaces only.
     */
    public static String getNameError(Context context, String name, String fieldName) {
        // \p{L} admits letters of any script. Digits, hyphens and apostrophes fail, and an
        // all-space name trims to "" and fails the + quantifier.
        return name.trim().matches("[\\p{L} ]+") ? "" : context.getString(R.string.error_source_invalid_name_text, fieldName);
    }

    /**
     * The number's digits without separators; with stripPrefix, without a leading "+" or "00";
     * with addPlus, with a leading "+". Null when it holds anything but digits.
     */
    public static String formatPhoneNumber(String number, boolean stripPrefix, boolean addPlus) {
        if (number == null) {
            return null;
        }
        // Separators go first: "+1 (555) 010-9999" becomes "+15550109999".
        String digits = number.replaceAll("[\\s\\-().]", "");
        if (stripPrefix) {
            // Only one prefix is stripped: both "+441234" and "00441234" become "441234".
            digits = digits.startsWith("+") ? digits.substring(1) : digits.startsWith("00") ? digits.substring(2) : digits;
        }
        // The check runs after stripping. Without stripPrefix, a single leading "+" is still
        // allowed. Letters or "#" give null.
        if (!digits.matches("\\+?\\d+")) {
            return null;
        }
        // With both flags set, "0044 12" gives "+4412".
        return addPlus && !digits.startsWith("+") ? "+" + digits : digits;
    }
}

/*
 * Gson target holding resend_code_count, which stays 0 when the key is absent.
 */
package com.vellalor.mobilelocationapp.apis_connections.resend;

import com.google.gson.annotations.SerializedName;

public class ResendData {
    @SerializedName("resend_code_count")
    public int resendCodeCount;
}

/*
 * Every reply class extends it, so MobileApiClient can check status and code before reading a
 * typed data field.
 */
package com.vellalor.mobilelocationapp.apis_connections.models;

import com.google.gson.annotations.SerializedName;

/**
 * The envelope of every reply: its HTTP-like status, and on failure the app's error code and its
 * message.
 */
public class ApiErrorResponse {
    @SerializedName("status")
    public int status;
    @SerializedName("code")
    public int code;
    @SerializedName("message")
    public String message;
}

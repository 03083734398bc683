/*
 * Extends ApiErrorResponse with a "data" object that Gson parses into ResendData.
 */
package com.vellalor.mobilelocationapp.apis_connections.resend;

import com.google.gson.annotations.SerializedName;
import com.vellalor.mobilelocationapp.apis_connections.models.ApiErrorResponse;

public class ResendResponse extends ApiErrorResponse{
    @SerializedName("data")
    public ResendData data;
}

/*
 * Adds the "data" object, parsed as AuthData, to whatever fields the parent ApiErrorResponse maps
 * from the same response.
 */
package com.vellalor.mobilelocationapp.apis_connections.auth;

import com.google.gson.annotations.SerializedName;
import com.vellalor.mobilelocationapp.apis_connections.models.ApiErrorResponse;

public class AuthResponse extends ApiErrorResponse {
    @SerializedName("data")
    public AuthData data;
}

/*
 * Extends ApiErrorResponse with a "data" object that Gson parses into BackupKeyData.
 */
package com.vellalor.mobilelocationapp.apis_connections.backup_key;

import com.google.gson.annotations.SerializedName;
import com.vellalor.mobilelocationapp.apis_connections.models.ApiErrorResponse;

public class BackupKeyResponse extends ApiErrorResponse {
    @SerializedName("data")
    public BackupKeyData data;
}

/*
 * Extends ApiErrorResponse with a "data" JSON array that Gson parses element by element into
 * BackupNumberData.
 */
package com.vellalor.mobilelocationapp.apis_connections.backup_list;

import com.google.gson.annotations.SerializedName;
import com.vellalor.mobilelocationapp.apis_connections.models.ApiErrorResponse;

public class BackupListResponse extends ApiErrorResponse {
    @SerializedName("data")
    public BackupNumberData[] data;
}

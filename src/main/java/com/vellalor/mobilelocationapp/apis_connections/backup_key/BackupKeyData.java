/*
 * Gson target for a backup's number and key, both read as strings.
 */
package com.vellalor.mobilelocationapp.apis_connections.backup_key;

import com.google.gson.annotations.SerializedName;

public class BackupKeyData {
    @SerializedName("backup_number")
    public String backupNumber;
    @SerializedName("key")
    public String key;
}

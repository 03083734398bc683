/*
 * One entry of the backup list; Gson reads all three fields as strings, so numbersCount needs
 * parsing before any arithmetic.
 */
package com.vellalor.mobilelocationapp.apis_connections.backup_list;

import com.google.gson.annotations.SerializedName;

public class BackupNumberData {
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("numbers_count")
    public String numbersCount;
    @SerializedName("backup_number")
    public String backupNumber;
}

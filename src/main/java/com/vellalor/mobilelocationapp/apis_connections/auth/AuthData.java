/*
 * Gson fills these public fields from the authentication payload, each matched to its snake_case
 * JSON key by @SerializedName, so a Java field can be renamed freely but changing an annotation
 * string breaks parsing.
 */
package com.vellalor.mobilelocationapp.apis_connections.auth;

import com.google.gson.annotations.SerializedName;

public class AuthData {
    @SerializedName("token")
    public String token;
    @SerializedName("user_id")
    public String userId;
    @SerializedName("full_name")
    public String fullName;
    @SerializedName("mobile")
    public String mobile;
    @SerializedName("email_status")
    public String emailStatus;
    @SerializedName("status")
    public String status;
    /**
     * The int and boolean fields stay 0 or false when their key is missing from the JSON.
     */
    @SerializedName("code_request_count")
    public int codeRequestCount;
    @SerializedName("user_code")
    public String userCode;
    @SerializedName("verification_type")
    public int verificationType;
    @SerializedName("existing_user")
    public boolean existingUser;
    @SerializedName("sent_messages_count")
    public int sentMessagesCount;
    @SerializedName("remaining_messages_count")
    public int remainingMessagesCount;
    @SerializedName("has_backup")
    public boolean hasBackup;
}

/*
 * Gson fills it from the data of a change-number reply, and the screen receives it as the payload.
 */
package com.vellalor.mobilelocationapp.apis_connections.resend;

import com.google.gson.annotations.SerializedName;

/**
 * How many activation messages were sent to the new number, and how many remain.
 */
public class ResendCounts {
    @SerializedName("sent_messages_count")
    public int sentMessagesCount;
    @SerializedName("remaining_messages_count")
    public int remainingMessagesCount;
}

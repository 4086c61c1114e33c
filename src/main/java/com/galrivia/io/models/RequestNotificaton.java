/*
 * Request body for a push message. Gson writes the notification under "notification" and the
 * target device token under "to", and both are set through the two setters.
 */
package com.galrivia.io.models;

import com.google.gson.annotations.SerializedName;

public class RequestNotificaton {
    @SerializedName("notification")
    private SendNotificationModel sendNotificationModel;
    @SerializedName("to")
    private String token;

    public void setSendNotificationModel(SendNotificationModel sendNotificationModel) {
        this.sendNotificationModel = sendNotificationModel;
    }

    public void setToken(String token) {
        this.token = token;
    }
}

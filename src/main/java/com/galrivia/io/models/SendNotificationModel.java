/*
 * The notification part of a push message: title, body and image, fixed at construction.
 */
package com.galrivia.io.models;

public class SendNotificationModel {
    private String title, body, image;

    public SendNotificationModel(String title, String body, String image) {
        this.title = title;
        this.body = body;
        this.image = image;
    }
}

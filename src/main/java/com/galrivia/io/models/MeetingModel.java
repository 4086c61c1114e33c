/*
 * Holds a meeting id, a date and an id, set once in the constructor and never read back.
 */
package com.galrivia.io.models;

public class MeetingModel {
    private String meetingId, date, id;

    public MeetingModel(String meetingId, String date, String id) {
        this.meetingId = meetingId;
        this.date = date;
        this.id = id;
    }
}

/*
 * One scheduled meeting as nine strings. MainActivity builds it from a stored node with getValue
 * and reads only the four fields that have getters.
 */
package com.galrivia.io.models;

public class ScheduleMeetingModel {
    private String subject, meetingId, time, date, timezone, id, userId, status, group;

    /**
     * Used when a stored node is read back into this class.
     */
    public ScheduleMeetingModel() {
    }

    /**
     * Arguments follow field order, so swapping two of them still compiles but stores each value
     * under the wrong key.
     */
    public ScheduleMeetingModel(String subject, String meetingId, String time, String date, String timezone, String id, String userId, String status, String group) {
        this.subject = subject;
        this.meetingId = meetingId;
        this.time = time;
        this.date = date;
        this.timezone = timezone;
        this.id = id;
        this.userId = userId;
        this.status = status;
        this.group = group;
    }

    public String getSubject() {
        return subject;
    }

    public String getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }

    public String getTimezone() {
        return timezone;
    }
}

package com.galrivia.io.utils;

/**
 * Process-wide statics, shared by every screen and kept until overwritten.
 */
public class StaticData {
    /*The meeting fields cached while one is being scheduled*/
    public static String meetingid = "", meetingsubject = "", meetingdate = "", meetingtime = "", meetingzone = "", groupName = "";
}

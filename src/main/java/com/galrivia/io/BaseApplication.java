package com.galrivia.io;

import android.app.Application;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Static accessors only; each call returns a new reference into the same database.
 */
public class BaseApplication extends Application {

    /*Users node: a user's profile and fcmtoken under Users/<userId>*/
    public static DatabaseReference getUserRef() {
        return FirebaseDatabase.getInstance().getReference("Users");
    }

    /*MeetingGroup node: a user's groups under MeetingGroup/<userId>/<groupKey>*/
    public static DatabaseReference getMeetingGroupRef() {
        return FirebaseDatabase.getInstance().getReference("MeetingGroup");
    }
}

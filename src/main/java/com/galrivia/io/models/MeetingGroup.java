/*
 * A named group holding its members' user ids in a RealmList, read through getters only.
 */
package com.galrivia.io.models;

import io.realm.RealmList;

public class MeetingGroup {
    private String name;
    private RealmList<String> userIds;

    public String getName() {
        return name;
    }

    public RealmList<String> getUserIds() {
        return userIds;
    }
}

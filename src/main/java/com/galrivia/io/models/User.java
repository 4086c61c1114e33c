/*
 * Holds one user's id and is Serializable, so a User can be passed wherever Java serialization is
 * used.
 */
package com.galrivia.io.models;

import java.io.Serializable;

public class User implements Serializable {
    private String id;

    public User(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

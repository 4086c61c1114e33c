/* Stand-in for Firebase's DataSnapshot: an immutable copy of one node of FirebaseDatabase's JSON tree. */
package com.google.firebase.database;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final JsonElement value;

    DataSnapshot(JsonElement value) {
        this.value = value == null ? null : value.deepCopy();
    }

    public DataSnapshot child(String name) {
        return new DataSnapshot(value != null && value.isJsonObject() ? value.getAsJsonObject().get(name) : null);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value != null && value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                children.add(new DataSnapshot(entry.getValue()));
            }
        }
        return children;
    }

    /** The value as String, Double, Boolean, Map or List; null where nothing is stored. */
    public Object getValue() {
        // Whole numbers come back as Double here, while Firebase gives Long.
        return getValue(Object.class);
    }

    public <T> T getValue(Class<T> valueType) {
        return value == null ? null : DatabaseReference.GSON.fromJson(value, valueType);
    }
}

/* Stand-in for Firebase's Realtime Database client (not served by the registries): one in-memory
 * JSON tree for the whole process, shared by every reference and listener. */
package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private final JsonObject root = new JsonObject();
    private final Map<ValueEventListener, DatabaseReference> listeners = new LinkedHashMap<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    JsonElement read(String path) {
        JsonElement node = root;
        for (String name : path.split("/")) {
            if (node == null || !node.isJsonObject()) return null;
            node = node.getAsJsonObject().get(name);
        }
        return node;
    }

    /** Stores the value at the path (JSON null removes it), then calls each listener at, above or below it. */
    void write(String path, JsonElement value) {
        String[] names = path.split("/");
        JsonObject parent = root;
        for (int i = 0; i < names.length - 1; i++) {
            JsonElement node = parent.get(names[i]);
            if (node == null || !node.isJsonObject()) parent.add(names[i], node = new JsonObject());
            parent = node.getAsJsonObject();
        }
        // Parents left empty stay as {} here, whereas Firebase keeps no empty nodes.
        if (value.isJsonNull()) parent.remove(names[names.length - 1]);
        else parent.add(names[names.length - 1], value);
        for (Map.Entry<ValueEventListener, DatabaseReference> entry : new ArrayList<>(listeners.entrySet())) {
            String other = entry.getValue().path;
            // Fires even when nothing changed, unlike Firebase.
            if ((other + "/").startsWith(path + "/") || (path + "/").startsWith(other + "/")) {
                entry.getValue().addListenerForSingleValueEvent(entry.getKey());
            }
        }
    }

    void watch(DatabaseReference reference, ValueEventListener listener) {
        listeners.put(listener, reference);
        reference.addListenerForSingleValueEvent(listener);
    }
}

// Stand-in for Firebase Storage's FirebaseStorage: one in-memory object store per FirebaseApp (path -> bytes),
// kept for the life of the process.
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {

    private static final Map<FirebaseApp, FirebaseStorage> instances = new HashMap<>();

    final Map<String, byte[]> objects = new HashMap<>();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseStorage getInstance(FirebaseApp app) {
        synchronized (instances) {
            FirebaseStorage storage = instances.get(app);
            if (storage == null) {
                storage = new FirebaseStorage();
                instances.put(app, storage);
            }
            return storage;
        }
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}

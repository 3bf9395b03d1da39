// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory tree per FirebaseApp, kept for the
// life of the process (persistence and sync settings are accepted; nothing goes to a server). It holds the
// listeners and calls them on the main looper (post to new Handler(Looper.getMainLooper())), so a Robolectric
// test sees them after idling the main looper. A test fills the default tree with
// FirebaseDatabase.getInstance().getReference().child("a/b").setValue(...), the SDK's with
// FirebaseDatabase.getInstance(FirebaseApp.getInstance("WiFireSDK")).getReference()....
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static final Map<FirebaseApp, FirebaseDatabase> instances = new HashMap<>();

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    static final class Registration {

        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }
    }

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        synchronized (instances) {
            FirebaseDatabase db = instances.get(app);
            if (db == null) {
                db = new FirebaseDatabase();
                instances.put(app, db);
            }
            return db;
        }
    }

    /**
     * Accepted: the tree lives in memory for the life of the process either way.
     */
    public void setPersistenceEnabled(boolean isEnabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /**
     * Puts each node at its path (all at once), then posts the events of the listeners whose data changed.
     */
    synchronized void write(Map<String, Object> nodesByPath) {
        Object before = root;
        for (Map.Entry<String, Object> e : nodesByPath.entrySet())
            root = Nodes.set(root, e.getKey(), e.getValue());
        List<Runnable> events = new ArrayList<>();
        for (Registration r : registrations) {
            for (String path : nodesByPath.keySet()) {
                if (Nodes.related(r.query.path, path)) {
                    r.query.changeEvents(r, before, root, events);
                    break;
                }
            }
        }
        post(events);
    }

    synchronized void register(Query query, ValueEventListener value, ChildEventListener child,
                               boolean persistent) {
        Registration r = new Registration(query, value, child);
        if (persistent)
            registrations.add(r);
        List<Runnable> events = new ArrayList<>();
        query.initialEvents(r, root, events);
        post(events);
    }

    synchronized void unregister(Query query, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if ((r.value == listener || r.child == listener) && r.query.sameSpec(query)) {
                r.active = false;
                it.remove();
            }
        }
    }

    synchronized void transaction(DatabaseReference ref, final Transaction.Handler handler) {
        MutableData data = new MutableData(Nodes.get(root, ref.path));
        DatabaseError error = null;
        Transaction.Result result;
        try {
            result = handler.doTransaction(data);
        } catch (RuntimeException e) {
            error = DatabaseError.fromException(e);
            result = Transaction.abort();
        }
        final boolean committed = result.isSuccess();
        if (committed)
            write(Collections.singletonMap(ref.path, result.getData().getRootNode()));
        final DatabaseError reported = error;
        final DataSnapshot snapshot = new DataSnapshot(ref, Nodes.get(root, ref.path), null);
        post(() -> handler.onComplete(reported, committed, snapshot));
    }

    private static void post(List<Runnable> events) {
        for (Runnable e : events)
            post(e);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}

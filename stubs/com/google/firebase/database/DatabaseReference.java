// Stand-in for Firebase Realtime Database's DatabaseReference: a location in this app's in-memory tree. Writes
// (setValue, updateChildren with "a/b" paths, removeValue, push, runTransaction) change the tree at once; the
// listeners they concern and then the completion listeners are called on the main looper. A priority given to
// setValue is accepted and not kept (nothing here orders by priority).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {

        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, Nodes.join(path, pathString));
    }

    /**
     * A new child location with a unique key; keys made later sort after keys made earlier.
     */
    public DatabaseReference push() {
        return child(Nodes.pushKey());
    }

    public DatabaseReference getParent() {
        if (path.isEmpty())
            return null;
        int slash = path.lastIndexOf('/');
        return new DatabaseReference(db, slash < 0 ? "" : path.substring(0, slash));
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference(db, "");
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        return setValue(value, null, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value, null, listener);
    }

    public Task<Void> setValue(Object value, Object priority) {
        return setValue(value, priority, null);
    }

    public Task<Void> setValue(Object value, Object priority, CompletionListener listener) {
        db.write(Collections.singletonMap(path, Nodes.toNode(value)));
        return written(listener);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        return updateChildren(update, null);
    }

    public Task<Void> updateChildren(Map<String, Object> update, CompletionListener listener) {
        Map<String, Object> nodes = new HashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet())
            nodes.put(Nodes.join(path, e.getKey()), Nodes.toNode(e.getValue()));
        db.write(nodes);
        return written(listener);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void runTransaction(Transaction.Handler handler) {
        db.transaction(this, handler);
    }

    private Task<Void> written(final CompletionListener listener) {
        if (listener != null)
            FirebaseDatabase.post(() -> listener.onComplete(null, this));
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseReference && ((DatabaseReference) o).db == db
                && ((DatabaseReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "/" + path;
    }
}

// Stand-in for Firebase Realtime Database's Query: a location of the in-memory tree, optionally ordered by a
// child's value (orderByChild) and cut to a range of that value (startAt/endAt), as GeoFire 2.1.1 queries it.
// Without orderByChild children are ordered by key (this stand-in keeps no priorities). Listeners get the data at
// once and again after every write that changes what the query takes, on the main looper.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    final FirebaseDatabase db;
    final String path;
    private final String orderBy;
    private final boolean hasStart;
    private final Object start;
    private final boolean hasEnd;
    private final Object end;

    Query(FirebaseDatabase db, String path) {
        this(db, path, null, false, null, false, null);
    }

    private Query(FirebaseDatabase db, String path, String orderBy, boolean hasStart, Object start, boolean hasEnd,
                  Object end) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.hasStart = hasStart;
        this.start = start;
        this.hasEnd = hasEnd;
        this.end = end;
    }

    /**
     * A second orderByChild here just replaces the first, where Firebase throws
     * IllegalArgumentException because orderBy calls can't be combined.
     */
    public Query orderByChild(String path) {
        return new Query(db, this.path, Nodes.normalize(path), hasStart, start, hasEnd, end);
    }

    /**
     * Calling startAt again here just moves the start of the range, where Firebase throws because
     * the starting point is already set.
     */
    public Query startAt(String value) {
        return new Query(db, path, orderBy, true, value, hasEnd, end);
    }

    /**
     * Calling endAt again here just moves the end of the range, where Firebase throws because the
     * ending point is already set.
     */
    public Query endAt(String value) {
        return new Query(db, path, orderBy, hasStart, start, true, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.register(this, listener, null, true);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.register(this, null, listener, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.register(this, listener, null, false);
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unregister(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unregister(this, listener);
    }

    /**
     * Accepted: the whole tree is always here.
     */
    public void keepSynced(boolean keepSynced) {
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    boolean sameSpec(Query q) {
        return db == q.db && path.equals(q.path) && Objects.equals(orderBy, q.orderBy) && hasStart == q.hasStart
                && Objects.equals(start, q.start) && hasEnd == q.hasEnd && Objects.equals(end, q.end);
    }

    private Object orderValue(Object child) {
        return orderBy == null ? null : Nodes.get(child, orderBy);
    }

    List<String> orderedKeys(Map<String, ?> children) {
        List<String> keys = new ArrayList<>(children.keySet());
        Collections.sort(keys, (a, b) -> {
            int c = Nodes.compareValues(orderValue(children.get(a)), orderValue(children.get(b)));
            return c != 0 ? c : Nodes.compareKeys(a, b);
        });
        return keys;
    }

    /**
     * What this query takes of the tree: the node at its location, without the children out of its range.
     */
    private Object view(Object root) {
        Object node = Nodes.get(root, path);
        if ((!hasStart && !hasEnd) || !(node instanceof Map))
            return node;
        HashMap<String, Object> view = new HashMap<>();
        for (Map.Entry<String, Object> e : children(node).entrySet()) {
            Object v = orderValue(e.getValue());
            if ((!hasStart || Nodes.compareValues(v, start) >= 0) && (!hasEnd || Nodes.compareValues(v, end) <= 0))
                view.put(e.getKey(), e.getValue());
        }
        return view.isEmpty() ? null : view;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    private static void add(List<Runnable> out, final FirebaseDatabase.Registration r, final Runnable event) {
        out.add(() -> {
            if (r.active)
                event.run();
        });
    }

    void initialEvents(final FirebaseDatabase.Registration r, Object root, List<Runnable> out) {
        final Object now = view(root);
        if (r.value != null)
            add(out, r, () -> r.value.onDataChange(new DataSnapshot(getRef(), now, this)));
        else
            childEvents(r, null, now, out);
    }

    void changeEvents(final FirebaseDatabase.Registration r, Object oldRoot, Object newRoot, List<Runnable> out) {
        Object before = view(oldRoot);
        final Object after = view(newRoot);
        if (Objects.equals(before, after))
            return;
        if (r.value != null)
            add(out, r, () -> r.value.onDataChange(new DataSnapshot(getRef(), after, this)));
        else
            childEvents(r, before, after, out);
    }

    private void childEvents(final FirebaseDatabase.Registration r, Object before, Object after, List<Runnable> out) {
        Map<String, Object> b = children(before);
        Map<String, Object> a = children(after);
        List<String> oldKeys = orderedKeys(b);
        List<String> newKeys = orderedKeys(a);
        DatabaseReference ref = getRef();
        for (String key : oldKeys) {
            if (!a.containsKey(key)) {
                final DataSnapshot s = new DataSnapshot(ref.child(key), b.get(key), null);
                add(out, r, () -> r.child.onChildRemoved(s));
            }
        }
        for (int i = 0; i < newKeys.size(); i++) {
            String key = newKeys.get(i);
            final String prev = i == 0 ? null : newKeys.get(i - 1);
            final DataSnapshot s = new DataSnapshot(ref.child(key), a.get(key), null);
            if (!b.containsKey(key)) {
                add(out, r, () -> r.child.onChildAdded(s, prev));
            } else if (!Objects.equals(b.get(key), a.get(key))) {
                int j = oldKeys.indexOf(key);
                String oldPrev = j == 0 ? null : oldKeys.get(j - 1);
                if (!Objects.equals(orderValue(b.get(key)), orderValue(a.get(key))) && !Objects.equals(prev, oldPrev))
                    add(out, r, () -> r.child.onChildMoved(s, prev));
                add(out, r, () -> r.child.onChildChanged(s, prev));
            }
        }
    }
}

// Stand-in for Firebase Realtime Database's DataSnapshot: a fixed view of the in-memory tree at one location (for a
// query, only the children the query takes, iterated in its order). getValue() gives fresh plain Java values
// (HashMap, ArrayList, String, Long, Double, Boolean); getValue(Class) maps them to the app's classes.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object node;
    private final Query order;

    DataSnapshot(DatabaseReference ref, Object node, Query order) {
        this.ref = ref;
        this.node = node;
        this.order = order;
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        return new DataSnapshot(childRef, Nodes.get(node, Nodes.normalize(path)), null);
    }

    public boolean hasChild(String path) {
        return Nodes.get(node, Nodes.normalize(path)) != null;
    }

    public boolean hasChildren() {
        return node instanceof Map;
    }

    public boolean exists() {
        return node != null;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) node;
            for (String key : (order != null ? order : ref).orderedKeys(map))
                children.add(new DataSnapshot(ref.child(key), map.get(key), null));
        }
        return children;
    }

    public Object getValue() {
        return Nodes.toJava(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return ClassMapper.convert(Nodes.toJava(node), valueType);
    }

    public <T> T getValue(GenericTypeIndicator<T> t) {
        return ClassMapper.convert(Nodes.toJava(node), t.getType());
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + node + " }";
    }
}

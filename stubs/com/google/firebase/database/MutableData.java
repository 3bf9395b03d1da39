// Stand-in for Firebase Realtime Database's MutableData: the working copy of a location inside a transaction;
// children share the copy, and what the handler leaves in it is written when the transaction succeeds.
package com.google.firebase.database;

public class MutableData {

    private final Object[] holder;
    private final String path;

    MutableData(Object node) {
        this(new Object[]{node}, "");
    }

    private MutableData(Object[] holder, String path) {
        this.holder = holder;
        this.path = path;
    }

    Object getRootNode() {
        return holder[0];
    }

    public MutableData child(String path) {
        return new MutableData(holder, Nodes.join(this.path, path));
    }

    public Object getValue() {
        return Nodes.toJava(Nodes.get(holder[0], path));
    }

    public void setValue(Object value) {
        holder[0] = Nodes.set(holder[0], path, Nodes.toNode(value));
    }
}

// Part of the stand-in for Firebase Realtime Database: the tree's values and paths. A node is null, a String,
// Long, Double, Boolean or a non-empty HashMap of child nodes; nodes are never changed once built (writes copy the
// maps along the path), so snapshots share them safely. Lists are kept as maps keyed "0", "1"... and read back as
// lists; whole numbers read back as Long, others as Double; sort order is Firebase's (null < false < true < numbers
// < strings < maps; keys that are integers first, in number order, then the others as text).
package com.google.firebase.database;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class Nodes {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastPushRandom = new int[12];

    private Nodes() {
    }

    /**
     * Path with empty segments dropped ("" is the root); throws for the characters Firebase keys can't hold.
     */
    static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String seg : path.split("/")) {
            if (seg.isEmpty())
                continue;
            checkKey(seg, path);
            if (sb.length() > 0)
                sb.append('/');
            sb.append(seg);
        }
        return sb.toString();
    }

    static String join(String path, String child) {
        child = normalize(child);
        return path.isEmpty() ? child : child.isEmpty() ? path : path + "/" + child;
    }

    private static void checkKey(String key, String where) {
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c < 32 || c == 127)
                throw new DatabaseException("Invalid Firebase Database path: " + where
                        + ". Paths must be non-empty strings and can't contain \".\", \"#\", \"$\", \"[\", or \"]\"");
        }
    }

    static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    static Object get(Object node, String path) {
        if (path.isEmpty())
            return node;
        for (String seg : path.split("/")) {
            if (!(node instanceof Map))
                return null;
            node = ((Map<?, ?>) node).get(seg);
        }
        return node;
    }

    /**
     * A copy of node with value (a node) at path; maps emptied on the way are dropped.
     */
    static Object set(Object node, String path, Object value) {
        if (path.isEmpty())
            return value;
        int slash = path.indexOf('/');
        String first = slash < 0 ? path : path.substring(0, slash);
        String rest = slash < 0 ? "" : path.substring(slash + 1);
        @SuppressWarnings("unchecked")
        HashMap<String, Object> map = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = set(map.get(first), rest, value);
        if (child == null)
            map.remove(first);
        else
            map.put(first, child);
        return map.isEmpty() ? null : map;
    }

    /**
     * Turns a value the app writes (boxed primitive, String, enum, Map, List or POJO) into a node.
     */
    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean)
            return value;
        if (value instanceof Character || value instanceof Enum)
            return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (value instanceof Double || value instanceof Float) {
                if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0e18)
                    return (long) d;
                return d;
            }
            return ((Number) value).longValue();
        }
        HashMap<String, Object> map = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String))
                    throw new DatabaseException("Maps with non-string keys are not supported");
                putChild(map, (String) e.getKey(), e.getValue());
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value)
                putChild(map, String.valueOf(i++), item);
        } else if (value.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        } else {
            for (Map.Entry<String, Object> e : ClassMapper.toMap(value).entrySet())
                putChild(map, e.getKey(), e.getValue());
        }
        return map.isEmpty() ? null : map;
    }

    private static void putChild(Map<String, Object> map, String key, Object value) {
        checkKey(key, key);
        Object child = toNode(value);
        if (child != null)
            map.put(key, child);
    }

    /**
     * A fresh plain Java value of a node: HashMap, ArrayList (for maps keyed like a list), String, Long, Double,
     * Boolean or null. The caller may change it.
     */
    static Object toJava(Object node) {
        if (!(node instanceof Map))
            return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        boolean list = true;
        for (Object k : map.keySet()) {
            int index = indexOf((String) k);
            if (index < 0) {
                list = false;
                break;
            }
            max = Math.max(max, index);
        }
        if (list && max < 2 * map.size()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i <= max; i++)
                out.add(toJava(map.get(String.valueOf(i))));
            return out;
        }
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet())
            out.put((String) e.getKey(), toJava(e.getValue()));
        return out;
    }

    private static int indexOf(String key) {
        if (key.isEmpty() || key.length() > 9 || (key.length() > 1 && key.charAt(0) == '0'))
            return -1;
        for (int i = 0; i < key.length(); i++)
            if (!Character.isDigit(key.charAt(i)))
                return -1;
        return Integer.parseInt(key);
    }

    static int compareKeys(String a, String b) {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null)
            return ia.equals(ib) ? Integer.compare(a.length(), b.length()) : Integer.compare(ia, ib);
        if (ia != null)
            return -1;
        if (ib != null)
            return 1;
        return a.compareTo(b);
    }

    private static Integer intKey(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb)
            return Integer.compare(ra, rb);
        if (a instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String)
            return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null)
            return 0;
        if (v instanceof Boolean)
            return (Boolean) v ? 2 : 1;
        if (v instanceof Number)
            return 3;
        if (v instanceof String)
            return 4;
        return 5;
    }

    /**
     * A 20-character key: 8 characters of the time in milliseconds, then 12 random ones (counted up within the
     * same millisecond), in characters whose ASCII order is their value order, so keys sort in creation order.
     */
    static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        char[] key = new char[20];
        long t = now;
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (t % 64));
            t /= 64;
        }
        if (now != lastPushTime) {
            for (int i = 0; i < 12; i++)
                lastPushRandom[i] = random.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && lastPushRandom[i] == 63)
                lastPushRandom[i--] = 0;
            if (i >= 0)
                lastPushRandom[i]++;
        }
        lastPushTime = now;
        for (int i = 0; i < 12; i++)
            key[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        return new String(key);
    }
}

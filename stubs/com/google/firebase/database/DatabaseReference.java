// Replacement of the Firebase Realtime Database for this build (see FirebaseDatabase): a path in the
// in-memory tree. setValue converts what it is given into tree nodes and replaces the node whole;
// push() makes unique child names that sort in the order they were made.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DatabaseReference extends Query {

    // In ASCII order, so that keys made of these characters compare like the numbers they encode.
    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static final int[] lastPushRandom = new int[12];
    private static long lastPushTime = Long.MIN_VALUE;

    DatabaseReference(List<String> path) {
        super(path, null, null, 0);
    }

    /** The reference at a "/"-separated path below this one. */
    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("child() needs a path");
        }
        List<String> childPath = new ArrayList<>(path);
        // There is no check for . # $ [ ] in keys; Firebase throws DatabaseException on them.
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                childPath.add(key);
            }
        }
        return new DatabaseReference(childPath);
    }

    /** A child with a new unique key: 8 characters of time, then 12 that grow within a millisecond. */
    public DatabaseReference push() {
        char[] key = new char[20];
        synchronized (DatabaseReference.class) {
            long now = Math.max(System.currentTimeMillis(), lastPushTime);
            if (now == lastPushTime) {
                int i = lastPushRandom.length - 1;
                while (i >= 0 && lastPushRandom[i] == 63) {
                    lastPushRandom[i--] = 0;
                }
                if (i >= 0) {
                    lastPushRandom[i]++;
                }
            } else {
                for (int i = 0; i < lastPushRandom.length; i++) {
                    // the first character stays in the lower half, so increments never wrap around
                    lastPushRandom[i] = RANDOM.nextInt(i == 0 ? 32 : 64);
                }
            }
            lastPushTime = now;
            for (int i = 7; i >= 0; i--) {
                key[i] = PUSH_CHARS.charAt((int) (now % 64));
                now /= 64;
            }
            for (int i = 0; i < lastPushRandom.length; i++) {
                key[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
            }
        }
        return child(new String(key));
    }

    /** The last part of the path, or null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        FirebaseDatabase.write(path, toNode(value));
        // Already complete; Firebase's task finishes only once the write is committed.
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /**
     * Converts a value into a tree node: null, a leaf, or a non-empty map. Integral numbers become
     * Long and the others Double; maps, lists and arrays become nodes (lists keyed by index); any
     * other object stores its public fields and its public getX()/isX() getters of simple type.
     */
    private static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            // Kept as Double even when integral; Firebase reads 2.0 back as Long 2.
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        Map<String, Object> node = FirebaseDatabase.newMap();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                putChild(node, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) {
                putChild(node, String.valueOf(i++), item);
            }
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                putChild(node, String.valueOf(i), Array.get(value, i));
            }
        } else {
            for (Method m : value.getClass().getMethods()) {
                String name = getterProperty(m);
                if (name != null) {
                    try {
                        m.setAccessible(true);
                        putChild(node, name, m.invoke(value));
                    } catch (Exception e) {
                        // a getter that fails, e.g. for a value never set, stores nothing
                    }
                }
            }
            for (Field f : value.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    try {
                        f.setAccessible(true);
                        node.remove(f.getName());
                        putChild(node, f.getName(), f.get(value));
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        throw new IllegalArgumentException("Can't read field " + f.getName(), e);
                    }
                }
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void putChild(Map<String, Object> node, String key, Object value) {
        Object child = toNode(value);
        if (child != null) {
            node.put(key, child);
        }
    }

    /** The property name of a public getter returning a primitive, boxed primitive or String. */
    private static String getterProperty(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0
                || m.getDeclaringClass() == Object.class || m.isBridge() || m.isSynthetic()) {
            return null;
        }
        Class<?> type = m.getReturnType();
        // Getters returning nested objects, lists or maps are skipped; Firebase serializes those
        // too.
        boolean simple = (type.isPrimitive() && type != void.class) || type == String.class
                || type == Boolean.class || type == Character.class
                || (Number.class.isAssignableFrom(type) && type.getName().startsWith("java.lang."));
        String name = m.getName();
        int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
        if (!simple || prefix == 0 || name.length() == prefix || !Character.isUpperCase(name.charAt(prefix))) {
            return null;
        }
        return Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
    }
}

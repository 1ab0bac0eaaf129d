// Replacement of the Firebase Realtime Database for this build (see FirebaseDatabase): a copy of the
// data at one path, taken when it was read. getValue(Class) maps a node back onto an object's public
// fields by name; children without a matching field are ignored.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** The raw data: a Map for a node with children, else a String, Boolean, Long or Double, or null. */
    public Object getValue() {
        // An integer-keyed node stays a Map here; Firebase may return it as a List.
        return value;
    }

    /** The data as an object of the given class, or null when there is no data here. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(value, valueType);
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** The children in key order, or in the query's order for the result of a query. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type == Object.class || type.isInstance(value) && !(value instanceof Map)) {
            return value;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == int.class || type == Integer.class) {
                // Out-of-range values are truncated; Firebase throws instead.
                return n.intValue();
            } else if (type == long.class || type == Long.class) {
                return n.longValue();
            } else if (type == double.class || type == Double.class) {
                return n.doubleValue();
            } else if (type == float.class || type == Float.class) {
                return n.floatValue();
            } else if (type == short.class || type == Short.class) {
                return n.shortValue();
            } else if (type == byte.class || type == Byte.class) {
                return n.byteValue();
            }
        }
        if (value instanceof Boolean && type == boolean.class) {
            return value;
        }
        if (value instanceof Map) {
            return Map.class.isAssignableFrom(type) ? value : toObject((Map<?, ?>) value, type);
        }
        // Firebase throws DatabaseException here instead.
        throw new IllegalArgumentException("Can't convert " + value.getClass().getSimpleName()
                + " to " + type.getName());
    }

    private static Object toObject(Map<?, ?> node, Class<?> type) {
        if (type.isPrimitive() || type.isInterface() || type.isArray() || type.getName().startsWith("java.")) {
            throw new IllegalArgumentException("Can't convert a node to " + type.getName());
        }
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance();
            // Only public fields are set here; Firebase also uses public setters.
            for (Field f : type.getFields()) {
                int modifiers = f.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && node.containsKey(f.getName())) {
                    f.setAccessible(true);
                    f.set(object, convert(node.get(f.getName()), f.getType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't make a " + type.getName() + " from a node", e);
        }
    }
}

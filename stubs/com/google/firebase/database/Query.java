// Replacement of the Firebase Realtime Database for this build (see FirebaseDatabase): a read of one
// path, optionally ordered by a child's value, filtered with startAt and cut with limitToLast.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final List<String> path;
    private final String orderBy;
    private final Double start;
    private final int limit;

    Query(List<String> path, String orderBy, Double start, int limit) {
        this.path = Collections.unmodifiableList(path);
        this.orderBy = orderBy;
        this.start = start;
        this.limit = limit;
    }

    /**
     * A second orderByChild replaces the first here; the real Firebase query throws when two
     * orderBy calls are combined.
     */
    public Query orderByChild(String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("orderByChild needs a child path");
        }
        return new Query(path(), path, start, limit);
    }

    /**
     * startAt and limitToLast may be called again here, the last call winning, where the real
     * Firebase query throws on a second call.
     */
    public Query startAt(double value) {
        return new Query(path(), orderBy, value, limit);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("limitToLast needs a positive limit");
        }
        return new Query(path(), orderBy, start, limit);
    }

    /** Reads the data now and hands it, or a refusal, to the listener later, on the main looper. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final boolean denied = FirebaseDatabase.readDenied(path);
        // The tree is read at this call, not when the posted callback runs, so writes made in
        // between are not seen.
        final DataSnapshot snapshot = denied ? null : snapshot();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (denied) {
                    listener.onCancelled(new DatabaseError(DatabaseError.PERMISSION_DENIED, "Permission denied"));
                } else {
                    listener.onDataChange(snapshot);
                }
            }
        });
    }

    private List<String> path() {
        return new ArrayList<>(path);
    }

    private DataSnapshot snapshot() {
        // Real Firebase accepts startAt without orderByChild and orders by priority; this stub
        // throws, synchronously from addListenerForSingleValueEvent.
        if (start != null && orderBy == null) {
            throw new IllegalStateException("startAt needs orderByChild in this database");
        }
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        Object value = FirebaseDatabase.read(path);
        if (!(value instanceof Map) || (orderBy == null && limit == 0)) {
            return new DataSnapshot(key, value);
        }
        @SuppressWarnings("unchecked")
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) value).entrySet());
        if (orderBy != null) {
            final List<String> childPath = Arrays.asList(orderBy.split("/"));
            Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int c = compareValues(childValue(a.getValue(), childPath), childValue(b.getValue(), childPath));
                    return c != 0 ? c : FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
                }
            });
            if (start != null) {
                List<Map.Entry<String, Object>> kept = new ArrayList<>();
                for (Map.Entry<String, Object> e : entries) {
                    if (compareValues(childValue(e.getValue(), childPath), start) >= 0) {
                        kept.add(e);
                    }
                }
                entries = kept;
            }
        }
        if (limit > 0 && entries.size() > limit) {
            entries = entries.subList(entries.size() - limit, entries.size());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) {
            result.put(e.getKey(), e.getValue());
        }
        return new DataSnapshot(key, result.isEmpty() ? null : result);
    }

    private static Object childValue(Object node, List<String> childPath) {
        for (String key : childPath) {
            if (key.isEmpty()) {
                continue;
            }
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** Firebase value order: no value, then false, true, numbers, strings, and nodes last. */
    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) {
            return c;
        }
        if (a instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (a instanceof Long && b instanceof Long) {
            return ((Long) a).compareTo((Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        return value instanceof String ? 3 : 4;
    }
}

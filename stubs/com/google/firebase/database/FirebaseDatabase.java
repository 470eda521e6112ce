/*
 * Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory JSON tree per process,
 * seeded from the JSON file named by the system property "firebase.seed". Each change calls the
 * listeners of the paths and queries it touches, on the main thread, as Firebase does.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final String TAG = "FirebaseDatabase";
    private static final int MAX_TRANSACTION_RETRIES = 25;
    private static final Gson GSON = new Gson();
    private static FirebaseDatabase sInstance;

    /**
     * Firebase's key order: keys that are 32-bit integers first, by value, then the others as text.
     */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a);
            Integer y = asInt(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null) return -1;
            if (y != null) return 1;
            return a.compareTo(b);
        }
    };

    /** Null (no value), or a leaf (String, Long, Double, Boolean), or a TreeMap of children. */
    private Object mRoot;
    private final List<Registration> mRegistrations = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
            String seed = System.getProperty("firebase.seed");
            if (seed != null) {
                try (Reader reader = new InputStreamReader(new FileInputStream(seed), "UTF-8")) {
                    sInstance.mRoot = fromJson(JsonParser.parseReader(reader));
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "cannot read the seed " + seed, e);
                }
            }
        }
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.join("", path));
    }

    /** A copy of the value at path. */
    synchronized Object read(String path) {
        Object node = mRoot;
        for (String key : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return copy(node);
    }

    /** Stores a value made by normalize(); null deletes. */
    void write(String path, Object value) {
        synchronized (this) {
            mRoot = put(mRoot, segments(path), 0, value);
        }
        dispatchLater();
    }

    /**
     * Runs the handler on the current value and stores what it returns, unless the value changed
     * meanwhile: then the handler runs again on the new value.
     */
    void runTransaction(DatabaseReference ref, final Transaction.Handler handler) {
        DatabaseError error = null;
        boolean committed = false;
        for (int tries = 0; !committed; tries++) {
            if (tries == MAX_TRANSACTION_RETRIES) {
                // Firebase also gives up after 25 tries, but its error carries the code
                // MAX_RETRIES, which this error lacks, having only a message.
                error = new DatabaseError("The transaction had too many retries");
                break;
            }
            Object current = read(ref.mPath);
            // Here the handler runs on the caller's thread, before runTransaction returns;
            // Firebase runs doTransaction on its own thread and returns at once.
            Transaction.Result result = handler.doTransaction(new MutableData(current));
            if (result == null) {
                break;
            }
            synchronized (this) {
                if (Objects.equals(current, read(ref.mPath))) {
                    mRoot = put(mRoot, segments(ref.mPath), 0, result.mValue);
                    committed = true;
                }
            }
        }
        if (committed) {
            dispatchLater();
        }
        final DatabaseError finalError = error;
        final boolean finalCommitted = committed;
        final DataSnapshot snapshot = new DataSnapshot(ref, read(ref.mPath));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(finalError, finalCommitted, snapshot);
            }
        });
    }

    void register(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
        synchronized (mRegistrations) {
            mRegistrations.add(new Registration(query, valueListener, childListener));
        }
        dispatchLater();
    }

    /**
     * Removing through a plain reference removes the listener from every query at that path;
     * through a query, only from that query.
     */
    void unregister(Query query, Object listener) {
        synchronized (mRegistrations) {
            for (int i = mRegistrations.size() - 1; i >= 0; i--) {
                Registration r = mRegistrations.get(i);
                if ((r.valueListener == listener || r.childListener == listener)
                        && r.query.mPath.equals(query.mPath)
                        && (query.isDefault() || query.sameSpec(r.query))) {
                    mRegistrations.remove(i);
                }
            }
        }
    }

    private boolean isRegistered(Registration r) {
        synchronized (mRegistrations) {
            return mRegistrations.contains(r);
        }
    }

    private void dispatchLater() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dispatch();
            }
        });
    }

    /**
     * On the main thread: each listener gets what changed since it was last called (a new listener:
     * everything).
     */
    private void dispatch() {
        List<Registration> registrations;
        synchronized (mRegistrations) {
            registrations = new ArrayList<>(mRegistrations);
        }
        // Nothing here ever calls onCancelled; Firebase calls it when a listener is refused, such
        // as by security rules.
        for (Registration r : registrations) {
            if (!isRegistered(r)) continue;
            Object node = read(r.query.mPath);
            LinkedHashMap<String, Object> children = r.query.children(node);
            if (r.childListener != null) {
                dispatchChildEvents(r, children);
            } else {
                Object value = node instanceof Map ? (children.isEmpty() ? null : children) : node;
                if (!r.delivered || !Objects.equals(value, r.lastValue)) {
                    r.delivered = true;
                    r.lastValue = value;
                    r.valueListener.onDataChange(new DataSnapshot(r.query.getRef(), value));
                }
            }
        }
    }

    /**
     * Removed children first, then the children in their new order: added ones, moved ones and
     * changed ones, each with the key of the child before it. Only a changed child can move, so
     * the others keep their places; keys follows the list the listener has built from the events.
     */
    private void dispatchChildEvents(Registration r, LinkedHashMap<String, Object> children) {
        DatabaseReference ref = r.query.getRef();
        List<String> keys = new ArrayList<>(r.lastChildren.keySet());
        for (Map.Entry<String, Object> old : r.lastChildren.entrySet()) {
            if (!children.containsKey(old.getKey())) {
                keys.remove(old.getKey());
                if (isRegistered(r)) {
                    r.childListener.onChildRemoved(new DataSnapshot(ref.child(old.getKey()), old.getValue()));
                }
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> child : children.entrySet()) {
            String key = child.getKey();
            Object old = r.lastChildren.get(key);
            if (!child.getValue().equals(old)) {
                int from = keys.indexOf(key);
                if (from >= 0) keys.remove(from);
                int to = previous == null ? 0 : keys.indexOf(previous) + 1;
                keys.add(to, key);
                DataSnapshot snapshot = new DataSnapshot(ref.child(key), child.getValue());
                if (!isRegistered(r)) return;
                if (old == null) {
                    r.childListener.onChildAdded(snapshot, previous);
                } else {
                    if (from != to) r.childListener.onChildMoved(snapshot, previous);
                    r.childListener.onChildChanged(snapshot, previous);
                }
            }
            previous = key;
        }
        r.lastChildren = children;
    }

    private static Object put(Object node, List<String> keys, int index, Object value) {
        if (index == keys.size()) return value;
        @SuppressWarnings("unchecked")
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node
                : new TreeMap<String, Object>(KEY_ORDER);
        Object child = put(map.get(keys.get(index)), keys, index + 1, value);
        if (child == null) {
            map.remove(keys.get(index));
        } else {
            map.put(keys.get(index), child);
        }
        return map.isEmpty() ? null : map;
    }

    static List<String> segments(String path) {
        return path.isEmpty() ? new ArrayList<String>() : Arrays.asList(path.split("/"));
    }

    /** A value as Firebase stores it: objects become maps of their fields (through Gson). */
    static Object normalize(Object value) {
        return value == null ? null : fromJson(GSON.toJsonTree(value));
    }

    /** A stored value read back into the given class (through Gson). */
    static <T> T convert(Object value, Class<T> valueType) {
        if (value == null) return null;
        try {
            // Gson fills fields directly and needs no no-argument constructor; Firebase needs one
            // and uses setters or public fields, so a class that fails there may pass here.
            return GSON.fromJson(GSON.toJsonTree(value), valueType);
        } catch (RuntimeException e) {
            throw new DatabaseException("Failed to convert value to " + valueType.getName() + ": " + e.getMessage());
        }
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> copy = node instanceof TreeMap ? new TreeMap<String, Object>(KEY_ORDER)
                : new LinkedHashMap<String, Object>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            copy.put((String) e.getKey(), copy(e.getValue()));
        }
        return copy;
    }

    /** Whole numbers are stored as Long, others as Double; arrays as maps keyed "0", "1", ... */
    private static Object fromJson(JsonElement json) {
        if (json == null || json.isJsonNull()) return null;
        if (json.isJsonPrimitive()) {
            JsonPrimitive p = json.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (!p.isNumber()) return p.getAsString();
            BigDecimal number = new BigDecimal(p.getAsNumber().toString());
            try {
                return number.longValueExact();
            } catch (ArithmeticException e) {
                return number.doubleValue();
            }
        }
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (json.isJsonArray()) {
            for (int i = 0; i < json.getAsJsonArray().size(); i++) {
                Object child = fromJson(json.getAsJsonArray().get(i));
                if (child != null) map.put(String.valueOf(i), child);
            }
        } else {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                Object child = fromJson(e.getValue());
                if (child != null) map.put(e.getKey(), child);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static Integer asInt(String key) {
        try {
            Integer value = Integer.valueOf(key);
            return value.toString().equals(key) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** One listener on one query, with what it was last told. */
    private static class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        boolean delivered = false;
        Object lastValue;
        LinkedHashMap<String, Object> lastChildren = new LinkedHashMap<>();

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }
}

// Stand-in for the Cloud Firestore SDK (not served by any registry reachable here): an in-memory
// document database, one per process, doing the real work for the calls this app makes.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** Document path ("USERS/u1/carrylist/k1") to its stored fields. */
    private TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    final List<Watch> watches = new CopyOnWriteArrayList<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public Query collectionGroup(String collectionId) {
        return new Query(this, null, collectionId);
    }

    public DocumentReference document(String path) {
        return new DocumentReference(this, path);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /**
     * Runs the function once, at once, while holding the store lock; the SDK runs it
     * asynchronously and may retry it on contention.
     */
    public <T> Task<T> runTransaction(Transaction.Function<T> function) {
        List<Watch> changed;
        T result;
        synchronized (this) {
            Transaction transaction = new Transaction(this);
            try {
                result = function.apply(transaction);
                changed = commit(transaction.ops);
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
        deliver(changed);
        return Tasks.forResult(result);
    }

    /** Drops every stored document (the SDK's call for wiping local data). */
    public Task<Void> clearPersistence() {
        // Drops every document and every listener, the listeners without notice; the SDK only
        // clears the local cache, and fails while the instance is in use.
        synchronized (this) {
            docs = new TreeMap<>();
        }
        watches.clear();
        return Tasks.forResult(null);
    }

    // ---- the store ----

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = docs.get(path);
        return data == null ? null : Values.copyMap(data);
    }

    synchronized List<DocumentSnapshot> readAll(Query query) {
        List<DocumentSnapshot> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) {
            if (query.holds(e.getKey())) {
                found.add(new QueryDocumentSnapshot(this, e.getKey(), Values.copyMap(e.getValue())));
            }
        }
        return found;
    }

    /** Applies the writes all together or none of them; returns the watches whose result changed. */
    synchronized List<Watch> commit(List<WriteBatch.Op> ops) throws FirebaseFirestoreException {
        TreeMap<String, Map<String, Object>> next = new TreeMap<>(docs);
        for (WriteBatch.Op op : ops) {
            Map<String, Object> old = next.get(op.path);
            switch (op.kind) {
                case SET:
                    next.put(op.path, Values.resolve(op.data, op.merge ? old : null));
                    break;
                case UPDATE:
                    if (old == null) {
                        throw new FirebaseFirestoreException("NOT_FOUND: No document to update: " + op.path,
                                FirebaseFirestoreException.Code.NOT_FOUND);
                    }
                    next.put(op.path, Values.update(old, op.data));
                    break;
                case DELETE:
                    next.remove(op.path);
                    break;
            }
        }
        docs = next;
        List<Watch> changed = new ArrayList<>();
        for (Watch w : watches) {
            if (w.refresh()) changed.add(w);
        }
        return changed;
    }

    /**
     * The returned Task is already complete, and changed listeners have already fired, when write
     * returns; the SDK's write Task completes later.
     */
    Task<Void> write(List<WriteBatch.Op> ops) {
        try {
            deliver(commit(ops));
            return Tasks.forResult(null);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }

    static void deliver(List<Watch> changed) {
        for (Watch w : changed) w.fire();
    }

    /** A snapshot listener: fires at once and after each change of what it watches. */
    abstract static class Watch implements ListenerRegistration {
        private final FirebaseFirestore db;
        private Object last;
        private boolean removed;

        Watch(FirebaseFirestore db) {
            this.db = db;
        }

        abstract Object compute();

        abstract void fire(Object value);

        /** Recomputes the result; true when it differs from the one last delivered. */
        synchronized boolean refresh() {
            Object now = compute();
            if (now.equals(last)) return false;
            last = now;
            return true;
        }

        void fire() {
            Object value;
            synchronized (this) {
                if (removed) return;
                value = last;
            }
            fire(value);
        }

        ListenerRegistration start() {
            refresh();
            db.watches.add(this);
            fire();
            return this;
        }

        @Override
        public void remove() {
            synchronized (this) {
                removed = true;
            }
            db.watches.remove(this);
        }
    }
}

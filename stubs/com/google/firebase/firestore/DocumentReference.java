// Stand-in for the Firestore SDK's DocumentReference (see FirebaseFirestore.java).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore db;
    final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(db, path + "/" + collectionPath);
    }

    /**
     * Completes at once; the SDK's Task completes later.
     */
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    DocumentSnapshot snapshot() {
        return new DocumentSnapshot(db, path, db.read(path));
    }

    public Task<Void> set(Object data) {
        return db.write(Collections.singletonList(WriteBatch.Op.set(path, data, false)));
    }

    public Task<Void> set(Object data, SetOptions options) {
        return db.write(Collections.singletonList(WriteBatch.Op.set(path, data, options.merge)));
    }

    public Task<Void> update(Map<String, Object> data) {
        return db.write(Collections.singletonList(WriteBatch.Op.update(path, data)));
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return update(WriteBatch.pairs(field, value, moreFieldsAndValues));
    }

    public Task<Void> delete() {
        return db.write(Collections.singletonList(WriteBatch.Op.delete(path)));
    }

    /**
     * Fires synchronously, on start and on the thread of each write; the SDK delivers events
     * asynchronously, on the main thread by default.
     */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return new FirebaseFirestore.Watch(db) {
            @Override
            Object compute() {
                Map<String, Object> data = db.read(path);
                return data == null ? Collections.emptyMap() : Collections.singletonMap(path, data);
            }

            @Override
            void fire(Object value) {
                listener.onEvent(snapshot(), null);
            }
        }.start();
    }
}

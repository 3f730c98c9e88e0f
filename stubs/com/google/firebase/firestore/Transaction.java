// Stand-in for the Firestore SDK's Transaction (see FirebaseFirestore.java): reads see the stored
// documents, the writes land together when the function returns.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore db;
    final List<WriteBatch.Op> ops = new ArrayList<>();

    Transaction(FirebaseFirestore db) {
        this.db = db;
    }

    public DocumentSnapshot get(DocumentReference ref) throws FirebaseFirestoreException {
        return ref.snapshot();
    }

    public Transaction set(DocumentReference ref, Object data) {
        ops.add(WriteBatch.Op.set(ref.path, data, false));
        return this;
    }

    public Transaction update(DocumentReference ref, String field, Object value, Object... more) {
        ops.add(WriteBatch.Op.update(ref.path, WriteBatch.pairs(field, value, more)));
        return this;
    }
}

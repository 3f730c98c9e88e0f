// Stand-in for the Firestore SDK's WriteBatch (see FirebaseFirestore.java): the writes land together
// on commit, or none of them does.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WriteBatch {
    enum Kind { SET, UPDATE, DELETE }

    static final class Op {
        final Kind kind;
        final String path;
        final Map<String, Object> data;
        final boolean merge;

        private Op(Kind kind, String path, Map<String, Object> data, boolean merge) {
            this.kind = kind;
            this.path = path;
            this.data = data;
            this.merge = merge;
        }

        static Op set(String path, Object data, boolean merge) {
            return new Op(Kind.SET, path, Values.encodeDocument(data), merge);
        }

        static Op update(String path, Map<String, Object> fields) {
            Map<String, Object> encoded = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : fields.entrySet()) encoded.put(e.getKey(), Values.encodeValue(e.getValue()));
            return new Op(Kind.UPDATE, path, encoded, false);
        }

        static Op delete(String path) {
            return new Op(Kind.DELETE, path, null, false);
        }
    }

    static Map<String, Object> pairs(String field, Object value, Object[] more) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put(field, value);
        for (int i = 0; i + 1 < more.length; i += 2) fields.put((String) more[i], more[i + 1]);
        return fields;
    }

    private final FirebaseFirestore db;
    final List<Op> ops = new ArrayList<>();

    WriteBatch(FirebaseFirestore db) {
        this.db = db;
    }

    public WriteBatch set(DocumentReference ref, Object data) {
        ops.add(Op.set(ref.path, data, false));
        return this;
    }

    public WriteBatch set(DocumentReference ref, Object data, SetOptions options) {
        ops.add(Op.set(ref.path, data, options.merge));
        return this;
    }

    public WriteBatch delete(DocumentReference ref) {
        ops.add(Op.delete(ref.path));
        return this;
    }

    /**
     * Unlike the SDK's WriteBatch, which rejects further writes or a second commit once commit()
     * has run, this stub keeps its ops and passes the same list to db.write on every call.
     */
    public Task<Void> commit() {
        return db.write(ops);
    }
}

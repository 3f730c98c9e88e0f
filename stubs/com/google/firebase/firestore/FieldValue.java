// Stand-in for the Firestore SDK's FieldValue sentinels (see FirebaseFirestore.java); they are
// resolved against the stored value when a write is applied.
package com.google.firebase.firestore;

public abstract class FieldValue {
    abstract Object resolve(Object old);

    public static FieldValue serverTimestamp() {
        return new FieldValue() {
            @Override
            Object resolve(Object old) {
                return com.google.firebase.Timestamp.now();
            }
        };
    }

    public static FieldValue increment(long by) {
        return increment((Number) by);
    }

    private static FieldValue increment(Number by) {
        return new FieldValue() {
            @Override
            Object resolve(Object old) {
                Number base = old instanceof Number ? (Number) old : 0L;
                if (base instanceof Long && by instanceof Long) return base.longValue() + by.longValue();
                return base.doubleValue() + by.doubleValue();
            }
        };
    }
}

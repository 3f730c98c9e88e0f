// Stand-in for the Firestore SDK's Query (see FirebaseFirestore.java): filters, ordering and limit
// evaluated over the in-memory documents.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    /** The collection's path, or null for a collection group query. */
    final String path;
    /** The collection id of a collection group query. */
    final String groupId;
    private final List<Predicate<DocumentSnapshot>> filters;
    private final List<String> orderFields;
    private final List<Direction> orderDirections;
    private final long limit;

    Query(FirebaseFirestore db, String path, String groupId) {
        this(db, path, groupId, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), -1);
    }

    private Query(FirebaseFirestore db, String path, String groupId, List<Predicate<DocumentSnapshot>> filters,
                  List<String> orderFields, List<Direction> orderDirections, long limit) {
        this.db = db;
        this.path = path;
        this.groupId = groupId;
        this.filters = filters;
        this.orderFields = orderFields;
        this.orderDirections = orderDirections;
        this.limit = limit;
    }

    /** True when the document at docPath sits directly in this query's collection (or group). */
    boolean holds(String docPath) {
        int cut = docPath.lastIndexOf('/');
        if (cut < 0) return false;
        String parent = docPath.substring(0, cut);
        if (path != null) return parent.equals(path);
        return parent.substring(parent.lastIndexOf('/') + 1).equals(groupId);
    }

    /** True for a document whose field compares to the value as the test wants. */
    static Predicate<DocumentSnapshot> compares(String field, Predicate<Integer> test, Object value) {
        Object wanted = Values.encodeValue(value);
        return doc -> {
            Object actual = doc.get(field);
            Integer cmp = Values.compare(actual, wanted);
            return cmp != null && test.test(cmp);
        };
    }

    private Query where(String field, Predicate<Integer> test, Object value) {
        return where(new Filter(compares(field, test, value)));
    }

    public Query where(Filter filter) {
        List<Predicate<DocumentSnapshot>> next = new ArrayList<>(filters);
        next.add(filter.test);
        return new Query(db, path, groupId, next, orderFields, orderDirections, limit);
    }

    /**
     * A null value here also matches documents that lack the field, since a missing field reads as
     * null; Firestore matches only fields stored as null.
     */
    public Query whereEqualTo(String field, Object value) {
        return where(field, c -> c == 0, value);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, c -> c > 0, value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, c -> c >= 0, value);
    }

    public Query whereLessThan(String field, Object value) {
        return where(field, c -> c < 0, value);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, c -> c <= 0, value);
    }

    public Query orderBy(String field, Direction direction) {
        List<String> fields = new ArrayList<>(orderFields);
        List<Direction> directions = new ArrayList<>(orderDirections);
        fields.add(field);
        directions.add(direction);
        return new Query(db, path, groupId, filters, fields, directions, limit);
    }

    /**
     * A negative count means no limit and zero gives no documents; the SDK rejects a count that is
     * not positive.
     */
    public Query limit(long count) {
        return new Query(db, path, groupId, filters, orderFields, orderDirections, count);
    }

    List<DocumentSnapshot> run() {
        List<DocumentSnapshot> result = new ArrayList<>();
        for (DocumentSnapshot doc : db.readAll(this)) {
            boolean keep = true;
            for (Predicate<DocumentSnapshot> f : filters) keep &= f.test(doc);
            // Ordering by a field leaves out the documents that lack it, as Firestore does.
            for (String field : orderFields) keep &= doc.get(field) != null;
            if (keep) result.add(doc);
        }
        Comparator<DocumentSnapshot> order = null;
        for (int i = 0; i < orderFields.size(); i++) {
            String field = orderFields.get(i);
            Comparator<DocumentSnapshot> c = (a, b) -> {
                Integer cmp = Values.compare(a.get(field), b.get(field));
                return cmp == null ? Values.typeRank(a.get(field)) - Values.typeRank(b.get(field)) : cmp;
            };
            if (orderDirections.get(i) == Direction.DESCENDING) c = c.reversed();
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null) result.sort(order);
        if (limit >= 0 && result.size() > limit) result = new ArrayList<>(result.subList(0, (int) limit));
        return result;
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(run()));
    }

    /**
     * Events fire synchronously on the writing thread; the SDK delivers them asynchronously, on
     * the main thread by default.
     */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return new FirebaseFirestore.Watch(db) {
            @Override
            Object compute() {
                List<Object> state = new ArrayList<>();
                for (DocumentSnapshot doc : run()) {
                    state.add(doc.path);
                    state.add(doc.data);
                }
                return state;
            }

            @Override
            void fire(Object value) {
                listener.onEvent(new QuerySnapshot(run()), null);
            }
        }.start();
    }
}

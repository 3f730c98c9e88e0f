// Stand-in for the Firestore SDK's Filter (see FirebaseFirestore.java): a field test, or several
// joined by or, for Query.where.
package com.google.firebase.firestore;

import java.util.function.Predicate;

public class Filter {
    final Predicate<DocumentSnapshot> test;

    Filter(Predicate<DocumentSnapshot> test) {
        this.test = test;
    }

    public static Filter equalTo(String field, Object value) {
        return new Filter(Query.compares(field, c -> c == 0, value));
    }

    public static Filter or(Filter... filters) {
        return new Filter(doc -> {
            for (Filter filter : filters) if (filter.test.test(doc)) return true;
            return false;
        });
    }
}

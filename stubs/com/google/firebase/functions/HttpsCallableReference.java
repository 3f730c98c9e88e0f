// Stand-in for the Cloud Functions SDK's HttpsCallableReference (see FirebaseFunctions.java).
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        try {
            // The backend runs synchronously on the calling thread and the returned task is
            // already finished; the SDK's call() returns at once and completes the task after an
            // HTTPS round trip.
            return Tasks.forResult(new HttpsCallableResult(Backend.call(name, data)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}

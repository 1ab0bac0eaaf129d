// Replacement of the app's backend functions for this build (see FirebaseFunctions): a reference to
// one callable by name.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    /** Runs the callable; the task holds its answer, or a FirebaseFunctionsException. */
    public Task<HttpsCallableResult> call(Object data) {
        // Completes at once, unlike the library's network call.
        try {
            return Tasks.forResult(new HttpsCallableResult(FirebaseFunctions.run(name, data)));
        } catch (FirebaseFunctionsException e) {
            return Tasks.forException(e);
        }
    }
}

// Stand-in for the Google Play services Tasks API (the Play services behind its tasks can't be reached here): an already finished
// result or failure; listeners are answered on the main Looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) { this.result = result; this.exception = exception; }

    public static <T> Task<T> forResult(T result) { return new Task<>(result, null); }
    public static <T> Task<T> forException(Exception e) { return new Task<>(null, e); }

    public boolean isSuccessful() { return exception == null; }
    public T getResult() { return result; }
    public Exception getException() { return exception; }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}

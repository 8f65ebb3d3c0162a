// Stand-in for Play services' Task: here always a completed task holding its result.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        // Runs the listener at once on the caller's thread; Play services posts it to the main
        // thread instead.
        listener.onComplete(this);
        return this;
    }

    public T getResult() {
        return result;
    }
}

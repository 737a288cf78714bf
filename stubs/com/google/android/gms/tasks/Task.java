// Stand-in for Play services' Task: the stand-ins finish their work at once, so a Task holds its result or its failure.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) { throw exceptionType.cast(exception); }
        // Play services' Task throws RuntimeExecutionException here; this one throws
        // IllegalStateException.
        if (exception != null) { throw new IllegalStateException(exception); }
        return result;
    }
}

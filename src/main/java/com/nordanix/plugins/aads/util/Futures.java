/*
 * Builds futures that are complete before they are returned, by running a FutureTask on the
 * calling thread, so get never blocks.
 */
package com.nordanix.plugins.aads.util;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Futures that are already done.
 */
public final class Futures {

    private Futures() {
    }

    private static <T> Future<T> done(Callable<T> callable) {
        final FutureTask<T> result = new FutureTask<>(callable);
        // Running the task here marks it done, and the task stores the callable's value or its
        // thrown exception.
        result.run();
        return result;
    }

    /**
     * A future whose get throws an ExecutionException caused by the error.
     */
    public static <T> Future<T> failed(final Throwable error) {
        return done(new Callable<T>() {
            @Override
            public T call() throws Exception {
                // An Exception is rethrown as it is, so get's ExecutionException has that exact
                // cause. An Error thrown by propagate is stored as the cause too, and any other
                // Throwable arrives wrapped in a RuntimeException.
                if (error instanceof Exception) {
                    throw (Exception) error;
                }
                throw Common.propagate(error);
            }
        });
    }

    public static <T> Future<T> successful(final T value) {
        return done(new Callable<T>() {
            @Override
            public T call() {
                return value;
            }
        });
    }
}

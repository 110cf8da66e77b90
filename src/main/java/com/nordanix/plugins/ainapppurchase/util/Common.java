package com.nordanix.plugins.ainapppurchase.util;

import java.util.concurrent.Callable;

public final class Common
{
    private Common()
    {
    }

    public static void require(final boolean condition, final String message)
    {
        if (!condition)
        {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Calls the callable, passing its exception on unchecked.
     */
    public static <T> T call(final Callable<T> callable)
    {
        try
        {
            return callable.call();
        }
        catch (final Exception e)
        {
            throw propagate(e);
        }
    }

    /**
     * Gives a runtime exception as it is and wraps any other; an Error is thrown.
     */
    public static RuntimeException propagate(final Throwable e)
    {
        if (e instanceof Error)
        {
            throw (Error) e;
        }

        return (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
    }
}

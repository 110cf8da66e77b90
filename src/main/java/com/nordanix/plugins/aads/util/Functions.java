/*
 * Supplies the identity function, whose call returns its argument unchanged; each identity() call
 * builds a new instance.
 */
package com.nordanix.plugins.aads.util;

public final class Functions {

    private Functions() {
    }

    public static <T> Func1<T, T> identity() {
        return new Func1<T, T>() {
            @Override
            public T call(T t) {
                return t;
            }
        };
    }
}

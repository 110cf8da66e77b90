/*
 * A function from one value of type T to a value of type R.
 */
package com.nordanix.plugins.aads.util;

public interface Func1<T, R> {
    R call(T t);
}

/*
 * One call, destroy, for objects that must release what they hold.
 */
package com.nordanix.plugins.aads;

public interface IDestroyable {
    void destroy();
}

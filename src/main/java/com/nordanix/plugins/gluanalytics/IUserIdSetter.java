/*
 * Lets callers give a backend the user id for later records.
 */
package com.nordanix.plugins.gluanalytics;

public interface IUserIdSetter {

    void setUserId(String userId);
}

package com.nordanix.plugins.aads;

import android.app.Activity;

/**
 * What the game hands in: the activity in front at the moment of the call.
 */
public interface AAdsPlatformEnvironment {
    Activity getCurrentActivity();
}

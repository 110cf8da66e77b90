// Stand-in for the PlayHaven SDK (not served): push registration under the configured project
// number, added to PlayHaven.sSent instead of reaching GCM.
package com.playhaven.android.push;

import android.content.Context;

import com.playhaven.android.PlayHaven;

public class GCMRegistrationRequest {

    public void register(Context context) {
        PlayHaven.sSent.add("gcm register " + PlayHaven.sProjectNumber);
    }

    public void deregister(Context context) {
        PlayHaven.sSent.add("gcm deregister " + PlayHaven.sProjectNumber);
    }
}

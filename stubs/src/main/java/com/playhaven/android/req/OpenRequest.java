// Stand-in for the PlayHaven SDK (not served): the session's open request, added to
// PlayHaven.sSent with the configured token instead of reaching a server.
package com.playhaven.android.req;

import android.content.Context;

import com.playhaven.android.PlayHaven;

public class OpenRequest {

    public void send(Context context) {
        PlayHaven.sSent.add("open " + PlayHaven.sToken);
    }
}

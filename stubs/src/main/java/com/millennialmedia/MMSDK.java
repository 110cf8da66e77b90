// Stand-in for the Millennial Media SDK (not served): only the member this project calls. No ad
// network is asked, so initializing has nothing to set up.
package com.millennialmedia;

import android.app.Application;

public final class MMSDK {

    private MMSDK() {
    }

    public static void initialize(Application application) {
        // Nothing to set up here.
    }
}

// Stand-in for the PlayHaven SDK (not served): only the members this project calls. No server is
// asked: configure keeps the settings, and each request "sent" is added to sSent as one line made
// from what it was given, for a test to read.
package com.playhaven.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PlayHaven {

    public static final List<String> sSent = new ArrayList<>();
    public static String sToken;
    public static String sProjectNumber;

    public static void setLogLevel(int level) {
        // The stand-in writes no log.
    }

    public static void configure(Context context, String token, String secret, String projectNumber) throws PlayHavenException {
        sToken = token;
        sProjectNumber = projectNumber;
    }
}

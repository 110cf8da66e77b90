package com.evtenia.speed;

import android.content.SharedPreferences;

/**
 * An acceleration session. handle stays 0 until init gives it a value; a non-zero handle makes the
 * session valid. The acceleration server itself is not part of this code, so init opens no
 * connection: it hands out a handle when the "use_pz" setting is on.
 */
final class Session {
    private static long sLastHandle;

    long handle;
    final String firstSetting;
    final long secondSetting;
    final String thirdSetting;
    final long fourthSetting;

    /**
     * @param server dev server address, or null for the default server
     * @param port dev server port
     * @param collectorIp metrics collector address, or null when none is set
     * @param collectorPort metrics collector port
     */
    Session(String server, long port, String collectorIp, long collectorPort) {
        firstSetting = server;
        secondSetting = port;
        thirdSetting = collectorIp;
        fourthSetting = collectorPort;
    }

    long init(SharedPreferences preferences, String server, long port, String collectorIp,
              long collectorPort, int options) {
        PzLog.debug("libpz", "session init server=" + server + ":" + port + " collector="
                + collectorIp + ":" + collectorPort + " options=" + options);
        if (!preferences.getBoolean("use_pz", false)) {
            return 0;
        }
        synchronized (Session.class) {
            return ++sLastHandle;
        }
    }

    /**
     * Options passed to init; no option is set.
     */
    static int initOptions() {
        return 0;
    }
}

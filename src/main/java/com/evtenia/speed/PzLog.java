/*
 * Gates debug logging on a static level: a message reaches Log.d only when the level sorts after
 * pzlogINFO in PZLogLevel's declared order.
 */
package com.evtenia.speed;

import android.util.Log;

public class PzLog {
    /**
     * The default is pzlogINFO, so debug output stays off until setLevel picks a later level.
     */
    private static PZLogLevel level = PZLogLevel.pzlogINFO;
    public static void setLevel(PZLogLevel l)
    {
        level=l;
    }

    public static void debug(String tag, String value)
    {
        if (level.compareTo(PZLogLevel.pzlogINFO) > 0)
        {
            Log.d(tag, value);
        }
    }

    public static void debug(String tag, String value, Throwable t)
    {
        if (level.compareTo(PZLogLevel.pzlogINFO) > 0)
        {
            Log.d(tag, value, t);
        }
    }
}

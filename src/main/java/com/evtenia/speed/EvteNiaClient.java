package com.evtenia.speed;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The client that EvteNiaInterceptor consults. init starts it from the "EvteNiaClient" settings
 * that PzSettingsActivity writes; until then the interceptor lets every request pass.
 */
public class EvteNiaClient {
    static volatile EvteNiaClient client;

    private final Pattern[] whiteList;
    private final Session session;

    private EvteNiaClient(Pattern[] whiteList, Session session) {
        this.whiteList = whiteList;
        this.session = session;
    }

    /**
     * Starts the client: requests whose URL matches one of the whitelist's regular expressions are
     * tracked or accelerated. The session initializes off the calling thread.
     */
    public static void init(Context context, String... whiteList) {
        final SharedPreferences sp = PzSettingsActivity.getSharedPrefs(context);
        final String collectorIp = sp.getString("dev_collector_ip", null);
        final Session session = new Session(
                sp.getBoolean("dev_enabled", false) ? sp.getString("dev_server", null) : null,
                sp.getLong("dev_port", 8811),
                collectorIp != null && !collectorIp.isEmpty() ? collectorIp : null,
                sp.getLong("dev_collector_port", 56789));
        final Pattern[] patterns = new Pattern[whiteList.length];
        for (int i = 0; i < whiteList.length; i++) {
            patterns[i] = Pattern.compile(whiteList[i]);
        }
        client = new EvteNiaClient(patterns, session);
        new Thread(new SessionInitRunnable(session, sp), "PZSessionInit").start();
    }

    static boolean matchesAnyWhiteList(String url) {
        final EvteNiaClient c = client;
        if (c != null) {
            for (Pattern pattern : c.whiteList) {
                if (pattern.matcher(url).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Waits for a session init in progress, since SessionInitRunnable holds the session's monitor.
     */
    static boolean isSessionValid() {
        final EvteNiaClient c = client;
        if (c == null) {
            return false;
        }
        synchronized (c.session) {
            return c.session.handle != 0;
        }
    }

    /**
     * Sends the request's figures as one plain-text UDP datagram to the metrics collector, when
     * its address is set.
     */
    void record(int endReason, int code, String url, byte flags, int offset, byte retries, int index,
                long lastTouchTime, long startTime) {
        if (session.thirdSetting == null) {
            return;
        }
        final String line = String.format(Locale.US,
                "endReason=%d code=%d url=%s flags=%d offset=%d retries=%d index=%d lastTouchTime=%d startTime=%d",
                endReason, code, url, flags, offset, retries, index, lastTouchTime, startTime);
        final byte[] data = line.getBytes(Charset.forName("UTF-8"));
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.send(new DatagramPacket(data, data.length,
                    InetAddress.getByName(session.thirdSetting), (int) session.fourthSetting));
        } catch (Exception e) {
            PzLog.debug("libpz", "record failed", e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }
}

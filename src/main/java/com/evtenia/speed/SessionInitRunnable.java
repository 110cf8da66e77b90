/*
 * Initializes a session on whatever thread runs this task. Holding the session's lock, it passes
 * the preferences, four session settings and initOptions to init, then stores the result in
 * handle. On failure it logs the error and leaves handle unchanged.
 */
package com.evtenia.speed;

import android.content.SharedPreferences;
import android.util.Log;

class SessionInitRunnable implements Runnable {
	final Session session;
	final SharedPreferences preferences;
	SessionInitRunnable(Session session, SharedPreferences preferences) {
		this.session=session;
		this.preferences=preferences;
	}

	public void run() {
		synchronized(session) {
			try {
				session.handle = session.init(preferences,
						session.firstSetting,
						session.secondSetting,
						session.thirdSetting,
						session.fourthSetting,
						Session.initOptions());
				Log.d("libpz", "init session done");
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("libpz", "session init failed:" + e.getMessage());
			}
		}
	}
}

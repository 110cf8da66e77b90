package com.evtenia.speed;

import android.view.View;

/**
 * Saves first, then closes the screen, so the edits are committed before the activity goes away.
 * A save that fails leaves the screen open.
 */
class SaveClickListener implements View.OnClickListener {
	final PzSettingsActivity activity;
	SaveClickListener(PzSettingsActivity activity) {
		this.activity=activity;
	}
	@Override
	public void onClick(View v) {
		if (activity.saveSettings()) {
			activity.finish();
		}
	}
}

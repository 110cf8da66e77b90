package com.evtenia.speed;

import android.view.View;

/**
 * Saves first, then closes the screen, so the edits are committed before the activity goes away.
 */
class SaveClickListener implements View.OnClickListener {
	final PzSettingsActivity activity;
	SaveClickListener(PzSettingsActivity activity) {
		this.activity=activity;
	}
	@Override
	public void onClick(View v) {
		activity.saveSettings();
		activity.finish();
	}
}

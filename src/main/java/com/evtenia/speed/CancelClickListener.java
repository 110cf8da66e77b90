package com.evtenia.speed;

import android.view.View;

/**
 * Closes the screen without saving, so the stored settings stay as they were.
 */
class CancelClickListener implements View.OnClickListener {
	final PzSettingsActivity activity;
	CancelClickListener(PzSettingsActivity activity) {
		this.activity=activity;
	}
	@Override
	public void onClick(View v) {
		activity.finish();
	}
}

/*
 * Shows the settings screen built from the preferences XML resource; PreferenceActivity persists
 * edits itself, and onStop only adds a debug log.
 */
package com.telledex.android.brushpainter;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import jp.co.telteno.tabpaint.R;

public class PrefsActivity extends PreferenceActivity {
	private static final String LOG_TAG = "PrefsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Config.DEBUG)
			Log.d(LOG_TAG, "*** onCreate ***");
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public void onStop() {
		if (Config.DEBUG)
			Log.d(LOG_TAG, "*** onStop ***");
		super.onStop();
	}
}

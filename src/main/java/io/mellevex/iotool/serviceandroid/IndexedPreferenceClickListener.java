/*
 * Click listener for one sensor-delay option that passes the index it was built with, as a decimal
 * string, to the preferences screen's setSensorDelay.
 */
package io.mellevex.iotool.serviceandroid;

import android.preference.Preference;

import java.lang.ref.WeakReference;

class IndexedPreferenceClickListener implements Preference.OnPreferenceClickListener {

	private String index;
	private WeakReference<IoToolSensorServiceDevicePreferences> preferencesRef;

	public IndexedPreferenceClickListener(IoToolSensorServiceDevicePreferences preferences, int i) {
		// Stored as text, so index 3 reaches setSensorDelay as "3".
		this.index = "" + i;
		preferencesRef = new WeakReference<IoToolSensorServiceDevicePreferences>(preferences);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see Preference.OnPreferenceClickListener#onPreferenceClick(Preference)
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		IoToolSensorServiceDevicePreferences preferences = preferencesRef.get();
		if (preferences != null) {
			preferences.setSensorDelay(index);
		}
		// Returning false leaves the click marked as unhandled, so the preference's default click
		// handling still runs after the delay is set.
		return false;
	}
}

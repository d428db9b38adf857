/*
 * Forwards a click to the screen's openWifiDeviceList for a category fixed at construction. The
 * return value tells Android whether the screen was still alive to handle it.
 */
package io.mellevex.iotool.serviceandroid;

import android.preference.Preference;

import java.lang.ref.WeakReference;

/**
 * Opens the Wi-Fi device list for a sensor category. The screen is held weakly.
 */
class PreferenceOptionClickListener implements Preference.OnPreferenceClickListener {

	private String sensorCategory;
	private WeakReference<IoToolSensorServiceDevicePreferences> preferencesRef;

	public PreferenceOptionClickListener(IoToolSensorServiceDevicePreferences preferences, String sensorCategory) {
		this.sensorCategory = sensorCategory;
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
			preferences.openWifiDeviceList(sensorCategory);
			// True marks the click as consumed, so the preference's default click handling is
			// skipped.
			return true;
		}
		// If the screen has been collected, the click is reported as unhandled and nothing opens.
		return false;
	}
}

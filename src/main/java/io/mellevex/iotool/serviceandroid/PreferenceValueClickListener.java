/*
 * Forwards a click to the screen's openDeviceList for a category fixed at construction. The return
 * value reports whether the screen was still alive to handle it.
 */
package io.mellevex.iotool.serviceandroid;

import android.preference.Preference;

import java.lang.ref.WeakReference;

/**
 * Opens the device list for a sensor category. The screen is held weakly.
 */
class PreferenceValueClickListener implements Preference.OnPreferenceClickListener {

	private String sensorCategory;
	private WeakReference<IoToolSensorServiceDevicePreferences> preferencesRef;

	public PreferenceValueClickListener(IoToolSensorServiceDevicePreferences preferences, String sensorCategory) {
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
			preferences.openDeviceList(sensorCategory);
			// True marks the click as consumed, so the preference's default handling does not also
			// run.
			return true;
		}
		// A collected screen makes the click unhandled, and no list opens.
		return false;
	}
}

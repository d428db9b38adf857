package io.mellevex.iotool.serviceandroid;

import android.preference.Preference;

import java.lang.ref.WeakReference;

/**
 * Opens the device list for a fixed key. The screen is held weakly.
 */
class PreferenceValueClickListener implements Preference.OnPreferenceClickListener {

	private String key;
	private WeakReference<IoToolSensorServiceDevicePreferences> preferencesRef;

	public PreferenceValueClickListener(IoToolSensorServiceDevicePreferences preferences, String key) {
		this.key = key;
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
			preferences.openDeviceList(key);
			// True marks the click as handled.
			return true;
		}
		// Once the screen is gone, the click is left unhandled.
		return false;
	}
}

package io.mellevex.iotool.serviceandroid;

import android.preference.Preference;

import java.lang.ref.WeakReference;

/**
 * Opens the Wi-Fi device list for one option. The screen is held weakly.
 */
class PreferenceOptionClickListener implements Preference.OnPreferenceClickListener {

	private String key;
	private WeakReference<IoToolSensorServiceDevicePreferences> preferencesRef;

	public PreferenceOptionClickListener(IoToolSensorServiceDevicePreferences preferences, String option) {
		this.key = option;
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
			preferences.openWifiDeviceList(key);
			// True marks the click as handled.
			return true;
		}
		// Once the screen is gone, the click is left unhandled.
		return false;
	}
}

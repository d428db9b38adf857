/*
 * Change listener that rewrites a preference's summary to show the newly chosen value, using the
 * pref_str_set_to string resource from the preferences screen. It accepts the change only while
 * that screen is still reachable.
 */
package io.mellevex.iotool.serviceandroid;

import android.preference.Preference;

import java.lang.ref.WeakReference;

class PreferenceSummaryUpdater implements Preference.OnPreferenceChangeListener {

	private WeakReference<IoToolSensorServiceDevicePreferences> preferencesRef;

	public PreferenceSummaryUpdater(IoToolSensorServiceDevicePreferences preferences) {
		preferencesRef = new WeakReference<IoToolSensorServiceDevicePreferences>(preferences);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see Preference.OnPreferenceChangeListener#onPreferenceChange(Preference,
	 *      Object)
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		IoToolSensorServiceDevicePreferences preferences = preferencesRef.get();
		if (preferences != null) {
			// The value's toString() fills the resource's placeholder, and the summary is updated
			// before Android stores the value.
			preference.setSummary(preferences.getString(R.string.pref_str_set_to, value.toString()));
			// Returning true lets Android persist the new value.
			return true;
		}
		// With the screen gone the change is rejected, so the stored value and the summary both
		// stay as they were.
		return false;
	}
}

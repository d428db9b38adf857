/*
 * Runs the preferences screen's saveDefaultMacs off the UI thread through AsyncTask and holds the
 * screen weakly, so a pending task does not keep it alive.
 */
package io.mellevex.iotool.serviceandroid;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

class PreferencesLoadTask extends AsyncTask<Void, Void, Void> {

	private WeakReference<IoToolSensorServiceDevicePreferences> preferencesRef;

	public PreferencesLoadTask(IoToolSensorServiceDevicePreferences preferences) {
		preferencesRef = new WeakReference<IoToolSensorServiceDevicePreferences>(preferences);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see AsyncTask#doInBackground(Object[])
	 */
	@Override
	protected Void doInBackground(Void... placeholder) {
		IoToolSensorServiceDevicePreferences preferences = preferencesRef.get();
		if (preferences != null) {
			preferences.saveDefaultMacs();
		}
		// No result is produced, so callers cannot learn whether saving actually ran.
		return null;
	}
}

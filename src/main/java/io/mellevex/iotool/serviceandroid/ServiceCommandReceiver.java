/*
 * Broadcast receiver that turns service command intents into actions on an
 * IoToolSensorServiceDevice. Stop commands end sensing, and a sensors-changed command restarts the
 * sensors from the intent. The command is read from the io.mellevex.iotool.ServiceCommandType
 * string extra, and any other value is ignored.
 */
package io.mellevex.iotool.serviceandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

class ServiceCommandReceiver extends BroadcastReceiver {

	private WeakReference<IoToolSensorServiceDevice> deviceRef;

	public ServiceCommandReceiver(IoToolSensorServiceDevice device) {
		deviceRef = new WeakReference<IoToolSensorServiceDevice>(device);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 *      android.content.Intent)
	 */
	@Override
	public void onReceive(Context c, Intent intent) {
		IoToolSensorServiceDevice device = deviceRef.get();
		// A missing device, intent or command extra ends handling early, so the later
		// getStringExtra calls can rely on a non-null command.
		if (device == null || intent == null || intent.getStringExtra("io.mellevex.iotool.ServiceCommandType") == null)
			return;

		// The global stop-all command and the device-specific stop command (the base constant plus
		// the "Device" suffix) both lead to stopSensing.
		if (intent.getStringExtra("io.mellevex.iotool.ServiceCommandType").equals(
				"io.mellevex.iotool.ServiceCommandStopAllServices")
				|| intent.getStringExtra("io.mellevex.iotool.ServiceCommandType").equals(
				"io.mellevex.iotool.ServiceCommandStopService" + "Device")) {
			device.stopSensing();
		} else if (intent.getStringExtra("io.mellevex.iotool.ServiceCommandType").equals(
				"io.mellevex.iotool.ServiceCommandSensorsChanged" + "Device")) {
			// The whole intent is passed on, so startSensors receives any extras it carries.
			device.startSensors(intent);
		}
	}
}

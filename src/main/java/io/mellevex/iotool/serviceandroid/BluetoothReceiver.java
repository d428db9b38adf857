/*
 * Tracks one Bluetooth device's signal strength by watching discovery broadcasts while that logger
 * is enabled. When the device with the configured address is found, its RSSI is logged and
 * discovery is cancelled. When a discovery finishes, the discovery task is reposted 250 ms later,
 * so scanning repeats in a loop.
 */
package io.mellevex.iotool.serviceandroid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BluetoothReceiver extends BroadcastReceiver {
	final IoToolSensorServiceDevice device;
	BluetoothReceiver(IoToolSensorServiceDevice device){this.device=device;}
    public void onReceive(Context context, Intent intent) {
    	final long timestamp=System.currentTimeMillis();
   		if (device.signalStrengthBluetoothLogger.isEnabled()){ 
   	   		String action = intent.getAction();
   	        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
   	        	// The found address is upper-cased before an exact comparison, so the stored MAC
   	        	// has to be in upper case to ever match.
   	        	if (((BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getAddress().toUpperCase().equals(device.bluetoothMacAddress)){
   	               // the watched device was found: record its RSSI and stop discovery
   	               double signalStrengthBluetooth=Float.parseFloat(intent.getExtras().get(BluetoothDevice.EXTRA_RSSI).toString());
   	               device.signalStrengthBluetoothLogger.addReading(timestamp,signalStrengthBluetooth);
   			       device.bluetoothAdapter.cancelDiscovery();
   	            }
   	        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
   	        	// Waits 250 ms between one discovery ending and the next starting. While the
   	        	// logger is disabled nothing is reposted, and the loop stops.
   	        	device.bluetoothHandler.postDelayed(device.bluetoothDiscoveryTask,250);
   	        }
   		}
   	}
};

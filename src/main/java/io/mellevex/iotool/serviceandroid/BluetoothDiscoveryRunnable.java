/*
 * Runnable that starts a Bluetooth discovery on the device's adapter, so a handler can schedule
 * the next scan.
 */
package io.mellevex.iotool.serviceandroid;

class BluetoothDiscoveryRunnable implements Runnable{
	
	final IoToolSensorServiceDevice device;
	BluetoothDiscoveryRunnable(IoToolSensorServiceDevice device){this.device=device;}

	public void run() { 
		device.bluetoothAdapter.startDiscovery();
	}				
};

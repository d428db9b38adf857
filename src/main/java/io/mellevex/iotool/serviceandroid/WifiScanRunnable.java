/*
 * Runnable that asks the shared WifiManager to start a Wi-Fi scan.
 */
package io.mellevex.iotool.serviceandroid;

class WifiScanRunnable implements Runnable {
	final IoToolSensorServiceDevice device;
	WifiScanRunnable(IoToolSensorServiceDevice device){this.device=device;}
	public void run() { 							
    	device.wifiManager.startScan();
	}
}

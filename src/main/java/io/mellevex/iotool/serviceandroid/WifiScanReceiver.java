/*
 * Handles Wi-Fi scan-result broadcasts while the Wi-Fi logger is enabled. It logs the level of
 * each scan result whose upper-cased BSSID equals the configured MAC, then reposts the device's
 * wifiScanTimeoutTask after 250 ms.
 */
package io.mellevex.iotool.serviceandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;

import java.util.List;

class WifiScanReceiver extends BroadcastReceiver {
	final IoToolSensorServiceDevice device;
	WifiScanReceiver(IoToolSensorServiceDevice device){this.device=device;}
    public void onReceive(Context context, Intent intent) {
    	final long timestamp=System.currentTimeMillis();
   		if (device.signalStrengthWifiLogger.isEnabled()){ 
            final List<ScanResult> scanResults = device.wifiManager.getScanResults();
			for (int i=0;i<scanResults.size();i++)
			    if (scanResults.get(i).BSSID.toUpperCase().compareTo(device.wifiMacAddress)==0){
					double signalStrengthWIFI=scanResults.get(i).level;
		            device.signalStrengthWifiLogger.addReading(timestamp,signalStrengthWIFI);
			    }
            // Nothing is reposted while the logger is disabled.
            device.wifiScanHandler.postDelayed(device.wifiScanTimeoutTask,250);
   		}
    }
};

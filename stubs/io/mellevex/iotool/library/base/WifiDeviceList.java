/*
 * Stand-in for the maker's shared library (io.mellevex.iotool.library.base): lists the access
 * points of the last Wi-Fi scan; a tap returns as in DeviceList.
 */
package io.mellevex.iotool.library.base;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class WifiDeviceList extends DeviceList {

	@Override
	List<String> addresses() {
		List<String> addresses = new ArrayList<String>();
		for (ScanResult result : ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getScanResults())
			addresses.add(result.BSSID);
		return addresses;
	}
}

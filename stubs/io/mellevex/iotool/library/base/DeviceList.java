/*
 * Stand-in for the maker's shared library (io.mellevex.iotool.library.base): lists the paired
 * Bluetooth devices; a tap returns RESULT_OK with the address and the caller's
 * SENSOR_CATEGORY_TYPE.
 */
package io.mellevex.iotool.library.base;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class DeviceList extends ListActivity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, addresses()));
	}

	List<String> addresses() {
		List<String> addresses = new ArrayList<String>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null)
			for (BluetoothDevice device : adapter.getBondedDevices())
				addresses.add(device.getAddress());
		return addresses;
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		setResult(RESULT_OK, new Intent()
				.putExtra(EXTRA_DEVICE_ADDRESS, (String) list.getItemAtPosition(position))
				.putExtra("SENSOR_CATEGORY_TYPE", getIntent().getStringExtra("SENSOR_CATEGORY_TYPE")));
		finish();
	}
}

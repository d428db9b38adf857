/*
 * Starts the service as a host would and checks the CSV logs it writes for sensors, battery, GSM,
 * Wi-Fi and Bluetooth. It also checks the commands that change the selection or stop it. Each test
 * adds any sensors before start, because registration looks them up then, and idles the main
 * looper so broadcasts and posted tasks run. The helpers start and logged are also used by the
 * preferences test.
 */
package io.mellevex.iotool.serviceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class IoToolSensorServiceDeviceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

	/** Starts the service as the host does, with the selected reading ids. */
	static IoToolSensorServiceDevice start(String... readings) {
		// Idling after startCommand runs the scan and discovery tasks that startSensors posts.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IoToolSensorServiceDevice.class)
				.putExtra("io.mellevex.iotool.ServiceReadings", readings);
		IoToolSensorServiceDevice service = Robolectric.buildService(IoToolSensorServiceDevice.class, intent)
				.create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/** The values that the host reads from a reading's log file. */
	static List<Double> logged(String readingId) throws IOException {
		// A missing file gives an empty list. Each line's value is the part after the semicolon.
		File file = new File(Environment.getExternalStorageDirectory(), "IoTool/" + readingId + ".csv");
		List<Double> values = new ArrayList<Double>();
		if (file.exists())
			for (String line : Files.readAllLines(file.toPath()))
				values.add(Double.valueOf(line.split(";")[1]));
		return values;
	}

	private Sensor addSensor(int type) {
		Sensor sensor = SensorBuilder.newBuilder().setType(type).build();
		shadowOf(sensorManager).addSensor(sensor);
		return sensor;
	}

	private void send(Sensor sensor, float... values) {
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
	}

	/**
	 * The readings extra is also sent with stop commands, where it is not needed.
	 */
	private void command(String type, String... readings) {
		context.sendBroadcast(new Intent("io.mellevex.iotool.ServiceCommand")
				.putExtra("io.mellevex.iotool.ServiceCommandType", type)
				.putExtra("io.mellevex.iotool.ServiceReadings", readings));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void logsTheSelectedSensorReadings() throws IOException {
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor ambient = addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
		Sensor pressure = addSensor(Sensor.TYPE_PRESSURE);
		addSensor(Sensor.TYPE_LIGHT);
		// Light is selected but never sent, and pressure is sent but not selected, so its log
		// stays empty.
		start("AccelerometerX@Device", "AccelerometerY@Device", "AccelerometerZ@Device", "AccelerometerAbsolute@Device",
				"TemperatureAmbient@Device", "TemperatureAmbientImperial@Device", "Light@Device");

		send(accelerometer, 3, 4, 0);
		send(ambient, 20);
		send(pressure, 1013);

		assertEquals(List.of(3.0), logged("AccelerometerX@Device"));
		assertEquals(List.of(4.0), logged("AccelerometerY@Device"));
		assertEquals(List.of(0.0), logged("AccelerometerZ@Device"));
		// The absolute value of (3, 4, 0) is the square root of 9 + 16 + 0, which is 5.
		assertEquals(List.of(5.0), logged("AccelerometerAbsolute@Device"));
		assertEquals(List.of(20.0), logged("TemperatureAmbient@Device"));
		// 20 °C is 20 × 9 / 5 + 32 = 68 °F. The tolerance covers float rounding.
		assertEquals(68.0, logged("TemperatureAmbientImperial@Device").get(0), 1e-9);
		assertEquals(List.of(), logged("Pressure@Device"));
	}

	@Test
	public void logsBatteryLevelTemperatureAndVoltage() throws IOException {
		start("BatteryLevel@Device", "BatteryTemperature@Device", "BatteryVoltage@Device");

		// Level 45 of scale 50 is 90 percent, temperature 315 tenths is 31.5 degrees, and 3850 mV
		// is 3.85 V.
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 315).putExtra(BatteryManager.EXTRA_VOLTAGE, 3850));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of(90.0), logged("BatteryLevel@Device"));
		assertEquals(List.of(31.5), logged("BatteryTemperature@Device"));
		assertEquals(List.of(3.85), logged("BatteryVoltage@Device"));
	}

	@Test
	public void logsGsmSignalStrengthInDbm() throws IOException {
		start("SignalStrengthGSM@Device");

		// The GSM RSSI of -93 is logged as is, in dBm.
		List<CellSignalStrength> gsm = List.of(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-93).build());
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(gsm).build());

		assertEquals(List.of(-93.0), logged("SignalStrengthGSM@Device"));
	}

	@Test
	public void logsTheWifiLevelOfTheSetAccessPointScanAfterScan() throws IOException {
		// The setting is stored in lower case and the service upper-cases it to match the BSSID.
		// The stronger access point at -40 is ignored because its BSSID differs.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.preference_key_mac_andwif), "aa:bb:cc:dd:ee:ff").commit();
		ScanResult watched = new ScanResult();
		watched.BSSID = "AA:BB:CC:DD:EE:FF";
		watched.level = -60;
		ScanResult other = new ScanResult();
		other.BSSID = "11:22:33:44:55:66";
		other.level = -40;
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of(watched, other));

		start("SignalStrengthWIFI@Device");
		// One value is logged straight after start, since the scan task is posted at once. Another
		// follows within 250 ms.
		assertEquals(List.of(-60.0), logged("SignalStrengthWIFI@Device"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertEquals(List.of(-60.0, -60.0), logged("SignalStrengthWIFI@Device"));
	}

	@Test
	public void logsTheBluetoothRssiOfTheSetDeviceDiscoveryAfterDiscovery() throws IOException {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.preference_key_mac_andbth), "00:11:22:aa:bb:cc").commit();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		start("SignalStrengthBluetooth@Device");
		// The posted discovery task has started a discovery.
		assertTrue(adapter.isDiscovering());

		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC"))
				.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -70));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(-70.0), logged("SignalStrengthBluetooth@Device"));
		// Finding the set device logs its RSSI and cancels the discovery.
		assertFalse(adapter.isDiscovering());

		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// After a finished discovery, a new one starts within 250 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertTrue(adapter.isDiscovering());
	}

	@Test
	public void followsTheHostsCommands() throws IOException {
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor light = addSensor(Sensor.TYPE_LIGHT);
		IoToolSensorServiceDevice service = start("AccelerometerX@Device");

		// The new selection replaces the old one, so accelerometer events are no longer logged.
		command("io.mellevex.iotool.ServiceCommandSensorsChangedDevice", "Light@Device");
		send(accelerometer, 1, 2, 3);
		send(light, 100);
		assertEquals(List.of(), logged("AccelerometerX@Device"));
		assertEquals(List.of(100.0), logged("Light@Device"));

		// After the stop command, no further values are logged, no sensor listener remains and the
		// service has stopped itself.
		command("io.mellevex.iotool.ServiceCommandStopServiceDevice");
		send(light, 200);
		assertEquals(List.of(100.0), logged("Light@Device"));
		assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
		assertTrue(shadowOf(service).isStoppedBySelf());

		service = start("Light@Device");
		// Stopping all services also clears started.
		command("io.mellevex.iotool.ServiceCommandStopAllServices");
		assertFalse(service.started);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}

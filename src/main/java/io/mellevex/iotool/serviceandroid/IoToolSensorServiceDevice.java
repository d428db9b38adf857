/*
 * Starts, on each start command, the logging of the readings that the command selects, and tears
 * it down on request. startSensors reads the settings and builds one logger per row of the
 * provider's readings table, enabling those whose ids the intent lists. It then registers only
 * what the enabled loggers need: the shared sensor listener once per sensor type, the GSM
 * listener, and the Wi-Fi and Bluetooth receivers with their posted tasks. The battery and command
 * receivers are always registered. The listener and receiver objects are built with this service
 * and reach its package-private loggers, MAC strings, handlers and managers. onCreate must run
 * before startSensors, because it fills the managers that registration uses.
 */
package io.mellevex.iotool.serviceandroid;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;

import io.mellevex.iotool.library.base.IoToolLogger;

/**
 * Logs the readings that the host selected, from the phone's sensors, battery, GSM, Wi-Fi and
 * Bluetooth, until a service command stops it.
 */
@SuppressWarnings("deprecation")
public class IoToolSensorServiceDevice extends Service {

	/**
	 * True from the end of a startSensors call until stopSensing. It gates stopSensors, because
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
	 */
	boolean started = false;

	/**
	 * Replaced on every start. stopSensors reads the old set's enabled flags, so it must run
	 * before a new set is assigned.
	 */
	IoToolLogger accelerometerXLogger, accelerometerYLogger, accelerometerZLogger, accelerometerAbsoluteLogger;
	IoToolLogger magneticFieldXLogger, magneticFieldYLogger, magneticFieldZLogger;
	IoToolLogger orientationAzimuthLogger, orientationPitchLogger, orientationRollLogger;
	IoToolLogger lightLogger, proximityLogger, pressureLogger, humidityLogger;
	IoToolLogger temperatureAmbientLogger, temperatureDeviceLogger, temperatureAmbientImperialLogger, temperatureDeviceImperialLogger;
	IoToolLogger signalStrengthGsmLogger, signalStrengthWifiLogger, signalStrengthBluetoothLogger;
	IoToolLogger gravityXLogger, gravityYLogger, gravityZLogger;
	IoToolLogger gyroscopeXLogger, gyroscopeYLogger, gyroscopeZLogger;
	IoToolLogger linearAccelerationXLogger, linearAccelerationYLogger, linearAccelerationZLogger;
	IoToolLogger rotationVectorXLogger, rotationVectorYLogger, rotationVectorZLogger;
	IoToolLogger stepDetectorLogger, stepCountLogger;
	IoToolLogger batteryLevelLogger, batteryTemperatureLogger, batteryVoltageLogger;

	long lastAccelerometerTime, lastOrientationTime, lastMagneticFieldTime, lastGyroscopeTime;
	long lastGravityTime, lastLinearAccelerationTime, lastRotationVectorTime;

	BluetoothAdapter bluetoothAdapter;
	/**
	 * Set by startSensors on every start, upper-cased, together with wifiMacAddress.
	 */
	String bluetoothMacAddress;
	/**
	 * A Handler made with no arguments binds to the looper of the thread that builds the service,
	 * which is the main thread for a started service. The tasks posted on these handlers therefore
	 * run there.
	 */
	final Handler bluetoothHandler = new Handler();
	/**
	 * Posted by startSensors only when the Bluetooth reading is enabled. stopSensors removes it in
	 * every case, which does nothing when it is not queued.
	 */
	final Runnable bluetoothDiscoveryTask = new BluetoothDiscoveryRunnable(this);
	WifiManager wifiManager;
	String wifiMacAddress;
	final Handler wifiScanHandler = new Handler();
	final Runnable wifiScanTimeoutTask = new WifiScanRunnable(this);

	private SensorManager sensorManager;
	private TelephonyManager telephonyManager;
	/**
	 * One listener serves every sensor type. registerSensor adds it per type, and
	 * unregisterListener in stopSensors removes it from all of them at once.
	 */
	private final DeviceSensorListener deviceSensorListener = new DeviceSensorListener(this);
	private final BatteryReceiver batteryReceiver = new BatteryReceiver(this);
	private final SignalStrengthListener signalStrengthListener = new SignalStrengthListener(this);
	private final WifiScanReceiver wifiScanReceiver = new WifiScanReceiver(this);
	private final BluetoothReceiver bluetoothReceiver = new BluetoothReceiver(this);
	private final ServiceCommandReceiver serviceCommandReceiver = new ServiceCommandReceiver(this);

	@Override
	public void onCreate() {
		super.onCreate();
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Taken from the application context rather than from the service, as Android advises for
		// WifiManager so that the manager does not hold on to the service.
		wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered, so hosts can only start the service and talk to it through
		// broadcasts.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A repeated start command also lands here, and startSensors replaces the earlier
		// selection.
		startSensors(intent);
		// With START_NOT_STICKY the system does not restart a killed service with a null intent.
		// startSensors reads extras from the intent without a null check.
		return START_NOT_STICKY;
	}

	/**
	 * Logs the readings whose ids the intent's "io.mellevex.iotool.ServiceReadings" lists, with the
	 * settings of the settings screen. A running selection is undone first.
	 */
	void startSensors(Intent intent) {
		// Undo the previous registration while the old loggers still say which optional receivers
		// were registered.
		if (started)
			stopSensors();

		// With readAgain false, this writes the XML defaults only for keys never stored. This way
		// the getString calls below find a value on first run instead of null.
		PreferenceManager.setDefaultValues(this, R.xml.androidservicepreferences, false);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Upper-cased here, so a lower-case setting such as aa:bb:cc:dd:ee:ff is held as
		// AA:BB:CC:DD:EE:FF.
		wifiMacAddress = preferences.getString(getString(R.string.preference_key_mac_andwif), null).toUpperCase();
		bluetoothMacAddress = preferences.getString(getString(R.string.preference_key_mac_andbth), null).toUpperCase();
		// The stored string is passed as the rate of registerListener. The settings screen stores
		// 3, 2, 1 or 0 for Normal, UI, Game and Fastest, so "0" gives SENSOR_DELAY_FASTEST.
		int sensorDelay = Integer.parseInt(preferences.getString(getString(R.string.preference_key_sensordelay), null));

		// One logger per readings row, in row order, enabled when the row's id is selected.
		List<String> selected = Arrays.asList(intent.getStringArrayExtra("io.mellevex.iotool.ServiceReadings"));
		// Column 1 of each row holds the string id. An id listed twice in the extra simply enables
		// its logger once.
		IoToolLogger[] loggers = new IoToolLogger[IoToolSensorServiceDeviceProvider.readingRows.length];
		for (int i = 0; i < loggers.length; i++) {
			String readingId = (String) IoToolSensorServiceDeviceProvider.readingRows[i][1];
			loggers[i] = new IoToolLogger(readingId, selected.contains(readingId));
		}
		// Fixed positions follow the row order of readingRows. A row inserted or moved there
		// shifts every logger after it, so these assignments must change with it.
		accelerometerXLogger = loggers[0];
		accelerometerYLogger = loggers[1];
		accelerometerZLogger = loggers[2];
		accelerometerAbsoluteLogger = loggers[3];
		magneticFieldXLogger = loggers[4];
		magneticFieldYLogger = loggers[5];
		magneticFieldZLogger = loggers[6];
		orientationAzimuthLogger = loggers[7];
		orientationPitchLogger = loggers[8];
		orientationRollLogger = loggers[9];
		lightLogger = loggers[10];
		proximityLogger = loggers[11];
		temperatureAmbientLogger = loggers[12];
		temperatureDeviceLogger = loggers[13];
		pressureLogger = loggers[14];
		humidityLogger = loggers[15];
		temperatureAmbientImperialLogger = loggers[16];
		temperatureDeviceImperialLogger = loggers[17];
		signalStrengthGsmLogger = loggers[18];
		signalStrengthWifiLogger = loggers[19];
		signalStrengthBluetoothLogger = loggers[20];
		gravityXLogger = loggers[21];
		gravityYLogger = loggers[22];
		gravityZLogger = loggers[23];
		gyroscopeXLogger = loggers[24];
		gyroscopeYLogger = loggers[25];
		gyroscopeZLogger = loggers[26];
		linearAccelerationXLogger = loggers[27];
		linearAccelerationYLogger = loggers[28];
		linearAccelerationZLogger = loggers[29];
		rotationVectorXLogger = loggers[30];
		rotationVectorYLogger = loggers[31];
		rotationVectorZLogger = loggers[32];
		stepDetectorLogger = loggers[33];
		stepCountLogger = loggers[34];
		batteryLevelLogger = loggers[35];
		batteryTemperatureLogger = loggers[36];
		batteryVoltageLogger = loggers[37];

		// Types whose readings are all disabled are skipped. getDefaultSensor returns null for a
		// sensor the phone lacks, and registerListener then returns false without registering.
		registerSensor(Sensor.TYPE_ACCELEROMETER, sensorDelay, accelerometerXLogger, accelerometerYLogger, accelerometerZLogger, accelerometerAbsoluteLogger);
		registerSensor(Sensor.TYPE_MAGNETIC_FIELD, sensorDelay, magneticFieldXLogger, magneticFieldYLogger, magneticFieldZLogger);
		registerSensor(Sensor.TYPE_ORIENTATION, sensorDelay, orientationAzimuthLogger, orientationPitchLogger, orientationRollLogger);
		registerSensor(Sensor.TYPE_GYROSCOPE, sensorDelay, gyroscopeXLogger, gyroscopeYLogger, gyroscopeZLogger);
		registerSensor(Sensor.TYPE_LIGHT, sensorDelay, lightLogger);
		registerSensor(Sensor.TYPE_PRESSURE, sensorDelay, pressureLogger);
		// Temperature types feed two loggers each: the plain reading and its imperial form.
		registerSensor(Sensor.TYPE_TEMPERATURE, sensorDelay, temperatureDeviceLogger, temperatureDeviceImperialLogger);
		registerSensor(Sensor.TYPE_PROXIMITY, sensorDelay, proximityLogger);
		registerSensor(Sensor.TYPE_GRAVITY, sensorDelay, gravityXLogger, gravityYLogger, gravityZLogger);
		registerSensor(Sensor.TYPE_LINEAR_ACCELERATION, sensorDelay, linearAccelerationXLogger, linearAccelerationYLogger, linearAccelerationZLogger);
		registerSensor(Sensor.TYPE_ROTATION_VECTOR, sensorDelay, rotationVectorXLogger, rotationVectorYLogger, rotationVectorZLogger);
		registerSensor(Sensor.TYPE_RELATIVE_HUMIDITY, sensorDelay, humidityLogger);
		registerSensor(Sensor.TYPE_AMBIENT_TEMPERATURE, sensorDelay, temperatureAmbientLogger, temperatureAmbientImperialLogger);
		registerSensor(Sensor.TYPE_STEP_DETECTOR, sensorDelay, stepDetectorLogger);
		registerSensor(Sensor.TYPE_STEP_COUNTER, sensorDelay, stepCountLogger);

		// Registered whatever is selected. Because ACTION_BATTERY_CHANGED is sticky, registering
		// delivers the last battery broadcast right away.
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (signalStrengthGsmLogger.isEnabled())
			telephonyManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		// The scan task is posted at once, so a value can be logged straight after start and again
		// after each later scan.
		if (signalStrengthWifiLogger.isEnabled()) {
			registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			wifiScanHandler.post(wifiScanTimeoutTask);
		}
		if (signalStrengthBluetoothLogger.isEnabled()) {
			IntentFilter bluetoothFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			registerReceiver(bluetoothReceiver, bluetoothFilter);
			bluetoothHandler.post(bluetoothDiscoveryTask);
		}
		// Registered last. started is set only after every registration above has been made.
		registerReceiver(serviceCommandReceiver, new IntentFilter("io.mellevex.iotool.ServiceCommand"));
		started = true;
	}

	/**
	 * Registers the sensor listener for a sensor type when one of its readings is selected.
	 */
	private void registerSensor(int sensorType, int sensorDelay, IoToolLogger... loggers) {
		// Returns at the first enabled logger, so a type is registered at most once. For example,
		// with only AccelerometerAbsolute selected, the loop reaches the fourth accelerometer
		// logger and registers then.
		for (IoToolLogger logger : loggers)
			if (logger.isEnabled()) {
				sensorManager.registerListener(deviceSensorListener, sensorManager.getDefaultSensor(sensorType), sensorDelay);
				return;
			}
	}

	/**
	 * Undoes what startSensors registered and posted; the loggers still hold its selection.
	 */
	private void stopSensors() {
		sensorManager.unregisterListener(deviceSensorListener);
		// Unconditional, matching the unconditional registration in startSensors.
		unregisterReceiver(batteryReceiver);
		telephonyManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_NONE);
		// Same condition as the registration, so only a registered receiver is unregistered.
		if (signalStrengthWifiLogger.isEnabled())
			unregisterReceiver(wifiScanReceiver);
		wifiScanHandler.removeCallbacks(wifiScanTimeoutTask);
		if (signalStrengthBluetoothLogger.isEnabled()) {
			unregisterReceiver(bluetoothReceiver);
			// Stops a discovery that the posted task may have started.
			bluetoothAdapter.cancelDiscovery();
		}
		bluetoothHandler.removeCallbacks(bluetoothDiscoveryTask);
		unregisterReceiver(serviceCommandReceiver);
	}

	/**
	 * Stops the registrations and the service. When not started, it only clears the flag and calls
	 * stopSelf.
	 */
	void stopSensing() {
		if (started)
			stopSensors();
		// Cleared so that a later start does not try to unregister again.
		started = false;
		stopSelf();
	}
}

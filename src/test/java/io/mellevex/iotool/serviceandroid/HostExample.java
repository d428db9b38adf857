/*
 * Plays the host app against the service inside Robolectric, printing what it sees. It gives the
 * phone an accelerometer and reads the provider's properties, profiles and readings tables. It
 * starts the service with profile 1's readings plus the battery level and feeds sensor and battery
 * events. It then sends the stop command and prints each reading's CSV log.
 */
package io.mellevex.iotool.serviceandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * The README's start example: does the host app's part, with Robolectric's shadows as the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() throws IOException {
		// The accelerometer is added before anything is queried or started, since the provider and
		// the sensor registration both look at the sensors present.
		Context context = RuntimeEnvironment.getApplication();
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
		shadowOf(sensorManager).addSensor(accelerometer);

		// The host asks which readings the phone offers.
		String profileReadings = null;
		// Profile rows carry the profile number in column 0 and comma-separated reading ids in
		// column 2. Profile 1 lists the three accelerometer axes.
		for (String table : new String[] {"properties", "profiles", "readings"}) {
			Cursor cursor = context.getContentResolver().query(
					Uri.parse("content://io.mellevex.iotool.serviceandroid.IoToolSensorServiceDeviceProvider/" + table), null, null, null, null);
			System.out.println("== " + table + "\n" + String.join(" | ", cursor.getColumnNames()));
			while (cursor.moveToNext()) {
				String[] row = new String[cursor.getColumnCount()];
				for (int i = 0; i < row.length; i++)
					row[i] = cursor.getString(i);
				System.out.println(String.join(" | ", row));
				if (table.equals("profiles") && cursor.getInt(0) == 1)
					profileReadings = cursor.getString(2);
			}
		}

		// It starts the service with profile 1 and the battery level.
		String[] readings = (profileReadings + ",BatteryLevel@Device").split(",");
		// readings holds four ids: the three axes and BatteryLevel@Device. Idling the main looper
		// afterwards runs the work that the start posted.
		Robolectric.buildService(IoToolSensorServiceDevice.class, new Intent(context, IoToolSensorServiceDevice.class)
				.putExtra("io.mellevex.iotool.ServiceReadings", readings)).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		// The phone reports a few accelerometer values and its battery.
		float[][] accelerations = {{3, 4, 0}, {0, 0, 9.81f}, {-1, 2, 2}};
		for (float[] values : accelerations)
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
		// Level 45 of scale 50 is logged as 90.
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
		shadowOf(Looper.getMainLooper()).idle();

		// The host stops the service and reads what was logged.
		context.sendBroadcast(new Intent("io.mellevex.iotool.ServiceCommand")
				.putExtra("io.mellevex.iotool.ServiceCommandType", "io.mellevex.iotool.ServiceCommandStopServiceDevice"));
		// Idled so the command is delivered before the logs are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Each log sits under external storage as IoTool/<reading id>.csv, one "time;value" line
		// per value.
		for (String reading : readings) {
			System.out.println("== IoTool/" + reading + ".csv (time;value)");
			for (String line : Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "IoTool/" + reading + ".csv").toPath()))
				System.out.println(line);
		}
	}
}

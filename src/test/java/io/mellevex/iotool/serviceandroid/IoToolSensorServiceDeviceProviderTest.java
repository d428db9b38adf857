/*
 * Checks what the service's content provider serves and refuses. It gives the phone two sensors
 * and only the Wi-Fi feature, then reads the readings, profiles and properties tables and the
 * readings MIME type. It also checks that unknown tables and writes are rejected.
 */
package io.mellevex.iotool.serviceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorBuilder;

@RunWith(RobolectricTestRunner.class)
public class IoToolSensorServiceDeviceProviderTest {

	private static final String TABLES = "content://io.mellevex.iotool.serviceandroid.IoToolSensorServiceDeviceProvider/";

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	@Test
	public void servesTheReadingsThePhoneHasWithItsProfilesAndProperties() {
		// With only the accelerometer and light sensors, and only Wi-Fi among the radios, the
		// readings table leaves out every other sensor, GSM and Bluetooth.
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensorManager).addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build());
		shadowOf(sensorManager).addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_LIGHT).build());
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, false);

		Cursor readings = resolver.query(Uri.parse(TABLES + "readings"), null, null, null, null);
		List<Integer> ids = new ArrayList<Integer>();
		while (readings.moveToNext()) {
			ids.add(readings.getInt(0));
			// Reading 36 has three value ranges split at 10 and 30, and column 8 holds one entry
			// per range.
			if (readings.getInt(0) == 36) {
				assertEquals("-Infinity,10.0;10.0,30.0;30.0,Infinity", readings.getString(7));
				assertEquals("-65536,1073676288;-256,1073741568;-16711936,1057029888", readings.getString(8));
			}
		}
		// The id in column 0 is the row's position plus one. Ids 1–4 are the accelerometer rows,
		// 11 is light, 20 is Wi-Fi and 36–38 are the battery rows, matching the service's logger
		// order.
		assertEquals(List.of(1, 2, 3, 4, 11, 20, 36, 37, 38), ids);

		Cursor profiles = resolver.query(Uri.parse(TABLES + "profiles"), null, null, null, null);
		// There are two profiles: the first lists the three accelerometer axes and the second
		// lists eight readings.
		assertEquals(2, profiles.getCount());
		profiles.moveToFirst();
		assertEquals("AccelerometerX@Device,AccelerometerY@Device,AccelerometerZ@Device", profiles.getString(2));
		profiles.moveToNext();
		assertEquals(8, profiles.getString(2).split(",").length);

		Cursor properties = resolver.query(Uri.parse(TABLES + "properties"), null, null, null, null);
		assertEquals(1, properties.getCount());
		properties.moveToFirst();
		assertEquals("Device", properties.getString(properties.getColumnIndex("id")));
		assertEquals("vnd.android.cursor.dir/vnd.iotool.readings", resolver.getType(Uri.parse(TABLES + "readings")));
	}

	@Test
	public void refusesUnknownTablesAndChanges() {
		// Only the tables properties, profiles and readings exist.
		assertThrows(IllegalArgumentException.class,
				() -> resolver.query(Uri.parse(TABLES + "sensors"), null, null, null, null));
		// Insert throws, while update and delete change nothing and report zero rows.
		assertThrows(SQLException.class, () -> resolver.insert(Uri.parse(TABLES + "readings"), new ContentValues()));
		assertEquals(0, resolver.update(Uri.parse(TABLES + "readings"), new ContentValues(), null, null));
		assertEquals(0, resolver.delete(Uri.parse(TABLES + "readings"), null, null));
	}
}

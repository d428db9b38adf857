/*
 * Checks the settings screen that the service reads its delay and MACs from, using the shared
 * default preferences. Tests open the screen through an activity controller and tap rows by list
 * position. They then check the stored values, the summaries, the device-list activities opened
 * and their results, the MAC default written on back or close, and the storage permission request.
 * The delay test also starts the service, and a shadow SensorManager records the rate it registers
 * with.
 */
package io.mellevex.iotool.serviceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.time.Duration;

import io.mellevex.iotool.library.base.DeviceList;
import io.mellevex.iotool.library.base.WifiDeviceList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test starts with fresh preferences, so values written in one do not reach another.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class IoToolSensorServiceDevicePreferencesTest {

	/** Keeps the delay that the sensors were last registered at; robolectric.properties sets it for every test. */
	@Implements(SensorManager.class)
	public static class DelayRecordingSensorManager extends ShadowSensorManager {
		/**
		 * Static, so it holds the rate of the most recent registration across all service
		 * instances. The value -1 means nothing has registered yet.
		 */
		static int registeredDelay = -1;

		@Implementation
		protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
			// Recorded first, then passed on, so the shadow still keeps its listener list.
			registeredDelay = rate;
			return super.registerListener(listener, sensor, rate);
		}
	}

	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private ActivityController<IoToolSensorServiceDevicePreferences> controller;

	private IoToolSensorServiceDevicePreferences open() {
		// setup runs the activity through create, start and resume, so the preference list is
		// built before any row is tapped.
		controller = Robolectric.buildActivity(IoToolSensorServiceDevicePreferences.class).setup();
		return controller.get();
	}

	private static String key(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Taps the row at the given position of the screen's list. */
	private static void tap(IoToolSensorServiceDevicePreferences screen, int position) {
		// Positions count list rows: 0 is the Wi-Fi MAC field, 1 the Wi-Fi device list, 3 the
		// Bluetooth device list and 4 the delay screen. Idling lets the click open its dialog or
		// activity.
		screen.getPreferenceScreen().onItemClick(screen.getListView(), null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensWithItsTitleAndTheStoredSettings() {
		// Committed before opening, so the screen shows these values. The Bluetooth MAC is left
		// unset to check the default summary.
		preferences.edit().putString(key(R.string.preference_key_mac_andwif), "AA:BB:CC:DD:EE:FF")
				.putString(key(R.string.preference_key_sensordelay), "1").commit();
		IoToolSensorServiceDevicePreferences screen = open();

		assertEquals("Device sensor service - Device", screen.getActionBar().getTitle());
		assertEquals("MAC address: AA:BB:CC:DD:EE:FF", screen.findPreference(key(R.string.preference_key_mac_andwif)).getSummary());
		assertEquals("MAC address: 00:00:00:00:00:00", screen.findPreference(key(R.string.preference_key_mac_andbth)).getSummary());
		// The stored delay "1" maps to Game.
		assertEquals("Set to Game", screen.findPreference(key(R.string.preference_key_screen_sensor_delay)).getSummary());
	}

	@Test
	public void storesTheChosenSensorDelayThatTheServiceThenUses() {
		IoToolSensorServiceDevicePreferences screen = open();
		PreferenceScreen delayScreen = (PreferenceScreen) screen.findPreference(key(R.string.preference_key_screen_sensor_delay));
		String[] choices = {"Normal", "UI", "Game", "Fastest"};
		// Row 4 is tapped again on each pass because choosing closes the dialog, as the final
		// assert checks.
		for (int position = 0; position < choices.length; position++) {
			tap(screen, 4);
			Dialog delayDialog = delayScreen.getDialog();
			assertTrue(delayDialog.isShowing());
			delayScreen.onItemClick(null, null, position, position);
			shadowOf(Looper.getMainLooper()).idle();
			// Position maps to 3 minus position. For example, Game at position 2 stores "1".
			assertEquals("" + (3 - position), preferences.getString(key(R.string.preference_key_sensordelay), null));
			assertEquals("Set to " + choices[position], delayScreen.getSummary());
			assertFalse(delayDialog.isShowing());
		}

		// The last pass chose Fastest, so the service registers the light sensor with the stored
		// "0", which is SENSOR_DELAY_FASTEST.
		SensorManager sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		shadowOf(sensorManager).addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_LIGHT).build());
		IoToolSensorServiceDeviceTest.start("Light@Device");
		assertEquals(SensorManager.SENSOR_DELAY_FASTEST, DelayRecordingSensorManager.registeredDelay);
	}

	@Test
	public void storesTypedAndPickedMacs() {
		IoToolSensorServiceDevicePreferences screen = open();
		EditTextPreference wifiMac = (EditTextPreference) screen.findPreference(key(R.string.preference_key_mac_andwif));
		tap(screen, 0);
		wifiMac.getEditText().setText("AA:BB:CC:DD:EE:FF");
		((AlertDialog) wifiMac.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("AA:BB:CC:DD:EE:FF", preferences.getString(key(R.string.preference_key_mac_andwif), null));
		assertTrue(wifiMac.getSummary().toString().contains("AA:BB:CC:DD:EE:FF"));

		ShadowActivity shadowScreen = shadowOf(screen);
		// Each entry gives the row to tap, the activity it should open, and the MAC preference
		// that receives that activity's result.
		Object[][] lists = {{1, WifiDeviceList.class, wifiMac},
				{3, DeviceList.class, screen.findPreference(key(R.string.preference_key_mac_andbth))}};
		for (Object[] list : lists) {
			tap(screen, (Integer) list[0]);
			Intent opened = shadowScreen.getNextStartedActivity();
			assertEquals(((Class<?>) list[1]).getName(), opened.getComponent().getClassName());
			assertEquals("Device", opened.getStringExtra("SENSOR_CATEGORY_TYPE"));
			EditTextPreference mac = (EditTextPreference) list[2];
			// A result whose SENSOR_CATEGORY_TYPE is not "Device" is ignored. The Wi-Fi MAC keeps
			// its typed value and the Bluetooth MAC keeps its default.
			shadowScreen.receiveResult(opened, Activity.RESULT_OK, new Intent()
					.putExtra(DeviceList.EXTRA_DEVICE_ADDRESS, "11:22:33:44:55:66").putExtra("SENSOR_CATEGORY_TYPE", "Other"));
			assertEquals(mac == wifiMac ? "AA:BB:CC:DD:EE:FF" : "00:00:00:00:00:00", mac.getText());
			// With "Device" the picked address is stored and the summary follows.
			shadowScreen.receiveResult(opened, Activity.RESULT_OK, new Intent()
					.putExtra(DeviceList.EXTRA_DEVICE_ADDRESS, "11:22:33:44:55:66").putExtra("SENSOR_CATEGORY_TYPE", "Device"));
			assertEquals("11:22:33:44:55:66", preferences.getString(mac.getKey(), null));
			assertEquals("MAC address: 11:22:33:44:55:66", mac.getSummary());
		}
	}

	@Test
	public void givesEmptiedMacsTheDefaultOnBackAndOnClose() {
		EditTextPreference wifiMac = (EditTextPreference) open().findPreference(key(R.string.preference_key_mac_andwif));
		// An emptied MAC is replaced with the default on back press.
		wifiMac.setText("");
		controller.get().onBackPressed();
		assertEquals("00:00:00:00:00:00", preferences.getString(key(R.string.preference_key_mac_andwif), null));

		EditTextPreference bluetoothMac = (EditTextPreference) open().findPreference(key(R.string.preference_key_mac_andbth));
		bluetoothMac.setText("");
		// Makes any AsyncTask run on the calling thread, so work the screen starts while closing
		// finishes before the assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller.pause().stop().destroy();
		assertEquals("00:00:00:00:00:00", preferences.getString(key(R.string.preference_key_mac_andbth), null));
	}

	@Test
	public void asksForStorageAndClosesWhenRefused() {
		// The three answers are refused, empty (as Android reports an interrupted request) and
		// granted.
		int[][] answers = {{PackageManager.PERMISSION_DENIED}, {}, {PackageManager.PERMISSION_GRANTED}};
		for (int[] answer : answers) {
			IoToolSensorServiceDevicePreferences screen = open();
			// Lets the screen's delayed work up to 100 ms run, so the permission request has been
			// made.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
			assertEquals(69, request.requestCode);
			assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

			// The same request code is passed back as the screen used.
			screen.onRequestPermissionsResult(69, request.requestedPermissions, answer);
			// Empty or non-granted answers finish the screen and show a toast. A grant keeps it
			// open.
			boolean refused = answer.length == 0 || answer[0] != PackageManager.PERMISSION_GRANTED;
			assertEquals(refused, screen.isFinishing());
			if (refused)
				assertEquals("Device needs the storage permission to log its readings.", ShadowToast.getTextOfLatestToast());
		}
	}
}

/*
 * Settings screen for the device sensor service. It loads preferences from an XML resource,
 * attaches listeners to the Wi-Fi and Bluetooth MAC fields, their list screens and four
 * sensor-delay options, and keeps each summary showing the current value. A MAC picked in a
 * device-list activity comes back through onActivityResult, with request code 10001 for Bluetooth
 * and 10002 for Wi-Fi. On Android 6 and later it posts a permission request while storage write
 * access is missing, and it closes if the answer to request 69 is a refusal.
 */
package io.mellevex.iotool.serviceandroid;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Toast;

import io.mellevex.iotool.library.base.DeviceList;
import io.mellevex.iotool.library.base.IoToolPreferenceActivity;
import io.mellevex.iotool.library.base.IoToolUtils;
import io.mellevex.iotool.library.base.WifiDeviceList;

/**
 * Settings
 */
@SuppressWarnings("deprecation")
public class IoToolSensorServiceDevicePreferences extends IoToolPreferenceActivity{

	private PreferenceManager preferenceManager;
	private EditTextPreference wifiMacPreference,bluetoothMacPreference;
	private PreferenceScreen wifiListScreen,bluetoothListScreen,sensorDelayScreen;
	/**
	 * One nested screen per SensorManager delay constant; each click listener is built with the
	 * constant it stands for.
	 */
	private PreferenceScreen normalDelayScreen,uiDelayScreen,gameDelayScreen,fastestDelayScreen;
	/**
	 * Holds the chosen delay as text. It is removed from the visible screen, but
	 * updateDelaySummary and setSensorDelay still read and write it.
	 */
	private EditTextPreference sensorDelayPreference;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
		getTitleBar().setTitle(IoToolUtils.buildTitle(this,"Device"));
		
        // Must run before findPreference is used, since the keys looked up in initPreferences come
        // from this resource.
        addPreferencesFromResource(R.xml.androidservicepreferences);
        
        preferenceManager=getPreferenceManager();
        
        // Fills the fields that refreshSummaries reads, so it has to come first.
        initPreferences();
    	
    	refreshSummaries();
        
    }	

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only request code 69 is handled; results for any other code are ignored.
		switch (requestCode) {
			case 69: {
				// If request is cancelled, the result arrays are empty.
				boolean cancelled=false;
				// An empty result array means the request was cancelled. That case, or any single
				// denied permission, counts as a refusal, which shows a toast and closes the
				// screen.
				if (grantResults.length > 0) {
					for (int grantResult : grantResults)
						if (grantResult != PackageManager.PERMISSION_GRANTED)
							cancelled=true; 
				} else
					cancelled=true;
				if (cancelled){ 
					Toast.makeText(getApplicationContext(),
							"Device " + getString(R.string.request_permission_explanation),
							Toast.LENGTH_LONG).show();
					finish();
				}
				return;
			}
        }
	}

	/**
	 * 
	 * APPROACH FOR PERMISSION LEVEL 23 
	 * GIVING RIGHTS
	 * 
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// The request is deferred 100 ms through a Handler. It is posted again on every
				// resume until the permission is granted.
				new Handler().postDelayed(new StoragePermissionRequester(this), 100L);
			}
		}
	}

    @Override
	public void onAttachedToWindow()
	{
	   super.onAttachedToWindow();
	   IoToolUtils.applyWindowSettings(this);
	}
    
    @Override
    public void onBackPressed() { 

            super.onBackPressed();

            // Empty MAC fields get their default only on this path; onDestroy does not call
            // saveDefaultMacs.
            saveDefaultMacs();
            
    } 
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // A new PreferencesLoadTask bound to this activity is started each time the screen is
        // destroyed.
        new PreferencesLoadTask(this).execute();

    }


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled list, leave both MAC fields unchanged.
        if (resultCode == RESULT_OK) {
               switch(requestCode) {
               case 10001:
            	   // The address is applied only when the returned category extra equals Device.
            	   if (data.getStringExtra("SENSOR_CATEGORY_TYPE").compareTo("Device")==0){
	                   // setText does not fire the change listener, so the summary is rebuilt here
	                   // by hand.
	                   bluetoothMacPreference.setText(data.getExtras().getString(DeviceList.EXTRA_DEVICE_ADDRESS));
	                   bluetoothMacPreference.setSummary(getString(R.string.pref_str_et_sensor_mac_summary,data.getExtras().getString(DeviceList.EXTRA_DEVICE_ADDRESS)));
            	   }
                   break;
               case 10002:
            	   if (data.getStringExtra("SENSOR_CATEGORY_TYPE").compareTo("Device")==0){
            		   // Wi-Fi counterpart of the Bluetooth branch above, reading the address key
            		   // defined by WifiDeviceList.
            		   wifiMacPreference.setText(data.getExtras().getString(WifiDeviceList.EXTRA_DEVICE_ADDRESS));
            		   wifiMacPreference.setSummary(getString(R.string.pref_str_et_sensor_mac_summary,data.getExtras().getString(WifiDeviceList.EXTRA_DEVICE_ADDRESS)));
            	   }
                   break;
               }
        }
	}	

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	/**
	 * Opens the device list with request code 10001; onActivityResult writes its result into the
	 * Bluetooth MAC field.
	 */
	final void openDeviceList(String sensorCategory) {
        Intent mainIntent = new Intent(this,DeviceList.class);
        mainIntent.putExtra("SENSOR_CATEGORY_TYPE", sensorCategory);
        startActivityForResult(mainIntent,10001);
	}

	/**
	 * Same as openDeviceList, but request code 10002 routes the result to the Wi-Fi MAC field.
	 */
	final void openWifiDeviceList(String sensorCategory) {
        Intent mainIntent = new Intent(this,WifiDeviceList.class);
        mainIntent.putExtra("SENSOR_CATEGORY_TYPE", sensorCategory);
        startActivityForResult(mainIntent,10002);
	}

	/**
	 * Looks up each preference by its string-resource key and attaches its listener. The casts
	 * require the XML to declare these exact preference types.
	 */
	private void initPreferences() {
        wifiMacPreference=(EditTextPreference) preferenceManager.findPreference(getString(R.string.preference_key_mac_andwif));
        wifiMacPreference.setOnPreferenceChangeListener(new PreferenceSummaryUpdater(this));
        bluetoothMacPreference=(EditTextPreference) preferenceManager.findPreference(getString(R.string.preference_key_mac_andbth));		
        bluetoothMacPreference.setOnPreferenceChangeListener(new PreferenceSummaryUpdater(this));
        wifiListScreen=(PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_screen_choose_andwif_mac_from_list)); 
        wifiListScreen.setOnPreferenceClickListener(new PreferenceOptionClickListener(this, "Device"));
        bluetoothListScreen=(PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_screen_choose_andbth_mac_from_list));
        bluetoothListScreen.setOnPreferenceClickListener(new PreferenceValueClickListener(this, "Device"));
        sensorDelayScreen=(PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_screen_sensor_delay));
        normalDelayScreen=(PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_screen_sensor_delay_normal));
        // Each delay option gets the SensorManager constant that updateDelaySummary later switches
        // on.
        normalDelayScreen.setOnPreferenceClickListener(new IndexedPreferenceClickListener(this, SensorManager.SENSOR_DELAY_NORMAL));
        uiDelayScreen=(PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_screen_sensor_delay_ui));
        uiDelayScreen.setOnPreferenceClickListener(new IndexedPreferenceClickListener(this, SensorManager.SENSOR_DELAY_UI));
        gameDelayScreen=(PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_screen_sensor_delay_game));
        gameDelayScreen.setOnPreferenceClickListener(new IndexedPreferenceClickListener(this, SensorManager.SENSOR_DELAY_GAME));
        fastestDelayScreen=(PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_screen_sensor_delay_fastest));
        fastestDelayScreen.setOnPreferenceClickListener(new IndexedPreferenceClickListener(this, SensorManager.SENSOR_DELAY_FASTEST));
        sensorDelayPreference=(EditTextPreference) preferenceManager.findPreference(getString(R.string.preference_key_sensordelay));
        // The raw delay text field is hidden, so the delay can only be set through the four option
        // screens.
        sensorDelayScreen.removePreference(sensorDelayPreference);
	}
	
	private void refreshSummaries() {
		// Both MAC summaries are built from one format resource with the stored text inserted.
		wifiMacPreference.setSummary(getString(R.string.pref_str_et_sensor_mac_summary,wifiMacPreference.getText()));
		bluetoothMacPreference.setSummary(getString(R.string.pref_str_et_sensor_mac_summary,bluetoothMacPreference.getText()));
		
		updateDelaySummary();
	}
    
    final void saveDefaultMacs(){
    	try{
	    	// An empty field is replaced with the default MAC resource, and non-empty text is kept
	    	// exactly as entered.
	    	if (wifiMacPreference.getText().toString().toUpperCase().equals(""))
	    		wifiMacPreference.setText(getString(R.string.preference_default_mac));
	    	if (bluetoothMacPreference.getText().toString().toUpperCase().equals(""))
	    		bluetoothMacPreference.setText(getString(R.string.preference_default_mac));
	    	System.gc();
    	}
		catch(Exception pe){
			// Any exception here, such as null text, is logged and swallowed instead of
			// propagated.
			pe.printStackTrace();
			Log.e("IoTool Log", "Error stack trace on save:" + pe.getMessage());
        }
    }
    
    private void updateDelaySummary() {
		String delaySummary="";
		// Parses the stored text as a delay constant. A number outside the four known constants
		// leaves the label empty, and non-numeric text throws NumberFormatException.
		switch (Integer.parseInt(sensorDelayPreference.getText().toString())) {
		case SensorManager.SENSOR_DELAY_FASTEST:
			delaySummary=getString(R.string.pref_str_sensor_delay_fastest);
			break;
		case SensorManager.SENSOR_DELAY_GAME:
			delaySummary=getString(R.string.pref_str_sensor_delay_game);
			break;
		case SensorManager.SENSOR_DELAY_UI:
			delaySummary=getString(R.string.pref_str_sensor_delay_ui);
			break;
		case SensorManager.SENSOR_DELAY_NORMAL:
			delaySummary = getString(R.string.pref_str_sensor_delay_normal);
			break;
		}
    	sensorDelayScreen.setSummary(getString(R.string.pref_str_set_to,delaySummary));
	}

	/**
	 * Receives the chosen delay as text, stores it and refreshes the label.
	 */
	protected void setSensorDelay(String index) {
    	sensorDelayPreference.setText(index);
    	updateDelaySummary();
		((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
    	// Closes the nested delay screen's dialog so the user returns to the parent list.
    	sensorDelayScreen.getDialog().dismiss();
	}
}

/*
 * Turns each battery-status broadcast into readings for the shared device object's level,
 * temperature and voltage loggers. All three readings carry one timestamp taken when the broadcast
 * arrives, and any disabled logger is skipped.
 */
package io.mellevex.iotool.serviceandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

class BatteryReceiver extends BroadcastReceiver {
	final IoToolSensorServiceDevice device;
	BatteryReceiver(IoToolSensorServiceDevice device){this.device=device;}
    public void onReceive(Context context, Intent intent) { 
        final long timestamp=System.currentTimeMillis();
   		if (device.batteryLevelLogger.isEnabled()){
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            double batteryLevel = -1;
            if(level >= 0 && scale > 0) {
                // Converts the level to a percentage: level 45 with scale 50 gives 90.0. A missing
                // level or a scale of zero or less leaves -1.
                batteryLevel= level * 100 / (double)scale;
            }
            device.batteryLevelLogger.addReading(timestamp,batteryLevel);
   		}
   		if (device.batteryTemperatureLogger.isEnabled()){
   			// The extra is in tenths of a degree, so 312 gives 31.2; a missing extra gives -99.9.
   			double batteryTemp=intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,-999)/10.0;
   			device.batteryTemperatureLogger.addReading(timestamp,batteryTemp);
   		}
   		if (device.batteryVoltageLogger.isEnabled()){
   			// The extra is in millivolts, so 3850 gives 3.85; a missing extra gives -1.0.
   			double batteryVoltage=intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE,-1000)/1000.0;
   			device.batteryVoltageLogger.addReading(timestamp,batteryVoltage);
   		}
    }
};

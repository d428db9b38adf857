/*
 * Converts each GSM signal-strength change into a dBm reading for the device's GSM logger, when
 * that logger is enabled.
 */
package io.mellevex.iotool.serviceandroid;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

class SignalStrengthListener extends PhoneStateListener { 
	final IoToolSensorServiceDevice device;
	SignalStrengthListener(IoToolSensorServiceDevice device){this.device=device;}
		
	@Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
       	final long timestamp=System.currentTimeMillis();
   		if (device.signalStrengthGsmLogger.isEnabled()){   			
       		double signalStrengthGSM;
            // The ASU value maps to dBm as -113 + 2 × ASU, so ASU 0 gives -113 and ASU 31 gives
            // -51.
            int gsmSignalStrength = signalStrength.getGsmSignalStrength();
            if (gsmSignalStrength==99) //99 is unknown signal strength
            	signalStrengthGSM=99;
            else
            	 signalStrengthGSM=-113 + 2*gsmSignalStrength;

            device.signalStrengthGsmLogger.addReading(timestamp,signalStrengthGSM);
   		}
    };
}

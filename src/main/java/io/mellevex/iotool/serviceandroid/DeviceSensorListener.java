/*
 * Receives Android sensor callbacks and writes each reading into the loggers held on an
 * IoToolSensorServiceDevice, one logger per axis or derived value. onSensorChanged reaches the
 * device through a weak reference and drops events until the device's started flag is set. It then
 * picks a branch by sensor type. Multi-axis sensors keep their own last-time field on the device,
 * so all axes of one event share one strictly increasing timestamp. Single-value sensors log the
 * wall-clock time as read. Temperature readings also feed separate imperial loggers, and the
 * accelerometer adds a magnitude channel.
 */
package io.mellevex.iotool.serviceandroid;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.lang.ref.WeakReference;

/**
 * The lock used below is this object, so the timestamp bookkeeping is serialized only among
 * callbacks delivered to the same listener instance.
 */
class DeviceSensorListener implements SensorEventListener {

	/**
	 * Held weakly so that registering this listener does not keep the device alive; once the
	 * device is collected, get() returns null and every event is dropped.
	 */
	private WeakReference<IoToolSensorServiceDevice> deviceRef;

	public DeviceSensorListener(IoToolSensorServiceDevice device) {
		deviceRef = new WeakReference<IoToolSensorServiceDevice>(device);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor,
	 *      int)
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Do nothing.
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		IoToolSensorServiceDevice device = deviceRef.get();
		// Events that arrive before start or after the device is gone are discarded without
		// touching any logger or timestamp field.
		if (device == null || !device.started)
			return;
		synchronized (this) {
			// Wall-clock milliseconds are used rather than event.timestamp, so all loggers share
			// one time base; two events in the same millisecond read equal values, which the
			// multi-axis branches correct per sensor.
			long timestamp = System.currentTimeMillis();
			// Sensor types with no case here fall out of the switch and are ignored.
			switch (event.sensor.getType()) {
				// Accelerometer.
				case Sensor.TYPE_ACCELEROMETER:
					// The X logger marks that this sensor's loggers exist; the Y, Z and absolute
					// loggers are dereferenced without checks, so they must be non-null whenever X
					// is.
					if (device.accelerometerXLogger != null) {
						// Keep the timestamps of this sensor strictly increasing.
						if (timestamp > device.lastAccelerometerTime) {
							device.lastAccelerometerTime = timestamp;
						} else {
							// When the clock has not moved past the last stamp, the stamp is
							// bumped by one instead: with last at 1000, events read at 1000 and
							// then 999 are stamped 1001 and 1002, so stamps may run slightly ahead
							// of the clock but never repeat.
							device.lastAccelerometerTime++;
							timestamp = device.lastAccelerometerTime;
						}
						// Each axis is written only if its logger is enabled, but the last-time
						// field above has already advanced even when none is.
						if (device.accelerometerXLogger.isEnabled()) {
							device.accelerometerXLogger.addValue(timestamp, event.values[0]);
						}
						if (device.accelerometerYLogger.isEnabled()) {
							device.accelerometerYLogger.addValue(timestamp, event.values[1]);
						}
						if (device.accelerometerZLogger.isEnabled()) {
							device.accelerometerZLogger.addValue(timestamp, event.values[2]);
						}
						if (device.accelerometerAbsoluteLogger.isEnabled()) {
							// Euclidean length of the three axes: readings of 3, 4 and 0 give 5.
							double accelerometerAbsolute = Math.sqrt(Math.pow(
									event.values[0], 2)
									+ Math.pow(event.values[1], 2)
									+ Math.pow(event.values[2], 2));
							device.accelerometerAbsoluteLogger.addValue(timestamp, accelerometerAbsolute);
						}
					}
					break;
				// Magnetic Field.
				case Sensor.TYPE_MAGNETIC_FIELD:
					// Same pattern as the accelerometer, with its own last-time field, so magnetic
					// stamps rise independently of every other sensor's stamps.
					if (device.magneticFieldXLogger != null) {
						if (timestamp > device.lastMagneticFieldTime) {
							device.lastMagneticFieldTime = timestamp;
						} else {
							device.lastMagneticFieldTime++;
							timestamp = device.lastMagneticFieldTime;
						}
						if (device.magneticFieldXLogger.isEnabled()) {
							device.magneticFieldXLogger.addValue(timestamp, event.values[0]);
						}
						if (device.magneticFieldYLogger.isEnabled()) {
							device.magneticFieldYLogger.addValue(timestamp, event.values[1]);
						}
						if (device.magneticFieldZLogger.isEnabled()) {
							device.magneticFieldZLogger.addValue(timestamp, event.values[2]);
						}
					}
					break;
				// Orientation.
				case Sensor.TYPE_ORIENTATION:
					// Values 0, 1 and 2 of the event are taken as azimuth, pitch and roll, in that
					// order.
					if (device.orientationAzimuthLogger != null) {
						if (timestamp > device.lastOrientationTime) {
							device.lastOrientationTime = timestamp;
						} else {
							device.lastOrientationTime++;
							timestamp = device.lastOrientationTime;
						}
						if (device.orientationAzimuthLogger.isEnabled()) {
							device.orientationAzimuthLogger.addValue(timestamp, event.values[0]);
						}
						if (device.orientationPitchLogger.isEnabled()) {
							device.orientationPitchLogger.addValue(timestamp, event.values[1]);
						}
						if (device.orientationRollLogger.isEnabled()) {
							device.orientationRollLogger.addValue(timestamp, event.values[2]);
						}
					}
					break;
				// Gyroscope.
				case Sensor.TYPE_GYROSCOPE:
					if (device.gyroscopeXLogger != null) {
						if (timestamp > device.lastGyroscopeTime) {
							device.lastGyroscopeTime = timestamp;
						} else {
							device.lastGyroscopeTime++;
							timestamp = device.lastGyroscopeTime;
						}
						if (device.gyroscopeXLogger.isEnabled()) {
							device.gyroscopeXLogger.addValue(timestamp, event.values[0]);
						}
						if (device.gyroscopeYLogger.isEnabled()) {
							device.gyroscopeYLogger.addValue(timestamp, event.values[1]);
						}
						if (device.gyroscopeZLogger.isEnabled()) {
							device.gyroscopeZLogger.addValue(timestamp, event.values[2]);
						}
					}
					break;
				// Light.
				case Sensor.TYPE_LIGHT:
					// Single-value sensors log values[0] with the raw wall-clock time and no bump,
					// so two readings in one millisecond share a stamp.
					if (device.lightLogger != null) {
						if (device.lightLogger.isEnabled()) {
							device.lightLogger.addValue(timestamp, event.values[0]);
						}
					}
					break;
				// Pressure.
				case Sensor.TYPE_PRESSURE:
					if (device.pressureLogger != null) {
						if (device.pressureLogger.isEnabled()) {
							device.pressureLogger.addValue(timestamp, event.values[0]);
						}
					}
					break;
				// Temperature.
				case Sensor.TYPE_TEMPERATURE:
					if (device.temperatureDeviceLogger != null) {
						if (device.temperatureDeviceLogger.isEnabled()) {
							device.temperatureDeviceLogger.addValue(timestamp, event.values[0]);
                        }
					}
                    // The imperial logger is checked separately from the metric one, so either can
                    // exist or be enabled without the other.
                    if (device.temperatureDeviceImperialLogger != null) {
                            if (device.temperatureDeviceImperialLogger.isEnabled()) {
                                // Celsius to Fahrenheit: a reading of 20 becomes 20 * 1.8 + 32 =
                                // 68.
                                double tempF = event.values[0] * 1.8 + 32;
                                device.temperatureDeviceImperialLogger.addValue(timestamp, tempF);
                            }
                    }
                    break;
				// Proximity.
				case Sensor.TYPE_PROXIMITY:
					if (device.proximityLogger != null) {
						if (device.proximityLogger.isEnabled()) {
							device.proximityLogger.addValue(timestamp, event.values[0]);
						}
					}
					break;
				// Gravity.
				case Sensor.TYPE_GRAVITY:
					if (device.gravityXLogger != null) {
						if (timestamp > device.lastGravityTime) {
							device.lastGravityTime = timestamp;
						} else {
							device.lastGravityTime++;
							timestamp = device.lastGravityTime;
						}
						if (device.gravityXLogger.isEnabled()) {
							device.gravityXLogger.addValue(timestamp, event.values[0]);
						}
						if (device.gravityYLogger.isEnabled()) {
							device.gravityYLogger.addValue(timestamp, event.values[1]);
						}
						if (device.gravityZLogger.isEnabled()) {
							device.gravityZLogger.addValue(timestamp, event.values[2]);
						}
					}
					break;
				// Linear Acceleration.
				case Sensor.TYPE_LINEAR_ACCELERATION:
					if (device.linearAccelerationXLogger != null) {
						if (timestamp > device.lastLinearAccelerationTime) {
							device.lastLinearAccelerationTime = timestamp;
						} else {
							device.lastLinearAccelerationTime++;
							timestamp = device.lastLinearAccelerationTime;
						}
						if (device.linearAccelerationXLogger.isEnabled()) {
							device.linearAccelerationXLogger.addValue(timestamp, event.values[0]);
						}
						if (device.linearAccelerationYLogger.isEnabled()) {
							device.linearAccelerationYLogger.addValue(timestamp, event.values[1]);
						}
						if (device.linearAccelerationZLogger.isEnabled()) {
							device.linearAccelerationZLogger.addValue(timestamp, event.values[2]);
						}
					}
					break;
				// Rotation Vector.
				case Sensor.TYPE_ROTATION_VECTOR:
					// Only values 0 to 2 are logged; any further elements the event carries are
					// not read.
					if (device.rotationVectorXLogger != null) {
						if (timestamp > device.lastRotationVectorTime) {
							device.lastRotationVectorTime = timestamp;
						} else {
							device.lastRotationVectorTime++;
							timestamp = device.lastRotationVectorTime;
						}
						if (device.rotationVectorXLogger.isEnabled()) {
							device.rotationVectorXLogger.addValue(timestamp, event.values[0]);
						}
						if (device.rotationVectorYLogger.isEnabled()) {
							device.rotationVectorYLogger.addValue(timestamp, event.values[1]);
						}
						if (device.rotationVectorZLogger.isEnabled()) {
							device.rotationVectorZLogger.addValue(timestamp, event.values[2]);
						}
					}
					break;
				// Relative Humidity.
				case Sensor.TYPE_RELATIVE_HUMIDITY:
					if (device.humidityLogger != null) {
						if (device.humidityLogger.isEnabled()) {
							device.humidityLogger.addValue(timestamp, event.values[0]);
						}
					}
					break;
				// Ambient Temperature.
				case Sensor.TYPE_AMBIENT_TEMPERATURE:
					if (device.temperatureAmbientLogger != null) {
						if (device.temperatureAmbientLogger.isEnabled()) {
							device.temperatureAmbientLogger.addValue(timestamp, event.values[0]);
                        }
					}
                    // As with the device temperature, the ambient reading is converted with the
                    // same formula for the imperial logger.
                    if (device.temperatureAmbientImperialLogger != null) {
                            if (device.temperatureAmbientImperialLogger.isEnabled()) {
                                double tempF = event.values[0] * 1.8 + 32;
                                device.temperatureAmbientImperialLogger.addValue(timestamp, tempF);
                            }
                    }
                    break;
				// A step detector event is logged with its values[0] at the time the callback ran.
				case Sensor.TYPE_STEP_DETECTOR:
					if (device.stepDetectorLogger != null) {
						if (device.stepDetectorLogger.isEnabled()) {
							device.stepDetectorLogger.addValue(timestamp, event.values[0]);
						}
					}
					break;
				// The step counter reports a running total, so each row holds the platform's
				// cumulative count rather than a per-event increment.
				case Sensor.TYPE_STEP_COUNTER:
					if (device.stepCountLogger != null) {
						if (device.stepCountLogger.isEnabled()) {
							device.stepCountLogger.addValue(timestamp, event.values[0]);
						}
					}
					break;
			}
		}
	}
}

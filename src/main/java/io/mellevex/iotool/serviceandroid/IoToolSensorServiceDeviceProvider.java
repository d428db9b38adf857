/*
 * Read-only content provider that describes the device's built-in sensors as three tables held in
 * static arrays: one property row, two preset profiles that list reading ids, and a catalogue of
 * 38 readings. query matches the URI path to a table and builds a MatrixCursor. For readings, it
 * checks which sensor types and system features the device has and returns only the matching rows,
 * with array cells turned into strings through IoToolUtils. insert always throws, while update and
 * delete change nothing and return 0.
 */
package io.mellevex.iotool.serviceandroid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;

import java.util.List;

import io.mellevex.iotool.library.base.IoToolUtils;

public class IoToolSensorServiceDeviceProvider extends ContentProvider {

	/**
	 * Column names for the properties table; the order must match propertyRow.
	 */
	static final String[] propertyColumns = new String[] {
		"_id",
		"id",
	    "name",
	    "developer",
	    "bluetoothmode"};

    /**
     * The single row returned for the properties table, aligned cell by cell with propertyColumns.
     */
    static final Object[] propertyRow = new Object[]{
    	    1,
    	    "Device",
    	    "Device internal",
    	    "MelleVex",
    	    "None"};
    
	/**
	 * The profiles table has three columns; the third holds a flattened list of reading ids.
	 */
	static final String[] profileColumns = new String[] {
	    "_id",
	    "name",
	    "readings"};

	/**
	 * Each profile is an id, a name and a String[] of reading ids. query casts the third cell to
	 * String[], so it has to stay that type.
	 */
	static final Object[][] profileRows = new Object[][] {
	    {1,
	     "Device internal",
	     new String[]{"AccelerometerX@Device",
	     "AccelerometerY@Device",
	     "AccelerometerZ@Device"}},
	     {2,
		     "Device internal advanced",
		     new String[]{"AccelerometerX@Device",
		     "AccelerometerY@Device",
		     "AccelerometerZ@Device",
		     "OrientationAzimuth@Device",
		     "OrientationPitch@Device",
		     "OrientationRoll@Device",
		     "Light@Device",
		     "Proximity@Device"}}};

	/**
	 * Columns of the readings table; every readingRows entry needs exactly these ten cells, in
	 * this order.
	 */
	static final String[] readingColumns = new String[] {
		"_id",
	    "id",
	    "name",
	    "shortname",
	    "unit",
	    "interval",
	    "decimals",
	    "thresholds",
	    "colors",
	    "charttype"};
		
	/**
	 * Reading catalogue. query picks rows by array position, not by the _id cell, so the row with
	 * _id k sits at index k-1, and inserting or reordering rows means changing every index used in
	 * query. Cell 7 must be null or a double[][] and cell 8 null or an int[][], because query
	 * casts them. Only battery level (index 35) carries non-null ones: three value ranges, below
	 * 10, 10 to 30 and 30 upward, each paired with two color ints.
	 */
	static final Object[][] readingRows = new Object[][] {
	    {1, 
	     "AccelerometerX@Device",
	     "Accelerometer X",
	     "AccelX",
	     "m/s^2",
	     50,
	     1,
	     null,
	     null,
	     null},
	    {2,
	     "AccelerometerY@Device",
	     "Accelerometer Y",
	     "AccelY",
	     "m/s^2",
	     50,
	     1,
	     null,
	     null,
	     null},
	    {3,
	     "AccelerometerZ@Device",
	     "Accelerometer Z",
	     "AccelZ",
	     "m/s^2",
	     50,
	     1,
	     null,
	     null,
	     null},
		 {4, 
		     "AccelerometerAbsolute@Device",
		     "Accelerometer Absolute Value",
		     "AccelAbs",
		     "m/s^2",
		     50,
		     1,
		     null,
		     null,
		     null},
	    {5,
	     "MagneticFieldX@Device",
	     "Magnetic Field X",
	     "MagFldX",
	     "uT",
	     200,
	     null,
	     null,
	     null,
	     null},
	    {6,
	     "MagneticFieldY@Device",
	     "Magnetic Field Y",
	     "MagFldY",
	     "uT",
	     200,
	     null,
	     null,
	     null,
	     null},
	    {7,
	     "MagneticFieldZ@Device",
	     "Magnetic Field Z",
	     "MagFldZ",
	     "uT",
	     200,
	     null,
	     null,
	     null,
	     null},
	    {8,
	     "OrientationAzimuth@Device",
	     "Orientation Azimuth",
	     "OrientAz",
	     "°",
	     200,
	     null,
	     null,
	     null,
	     null},
	    {9,
	     "OrientationPitch@Device",
	     "Orientation Pitch",
	     "OrientPi",
	     "°",
	     200,
	     null,
	     null,
	     null,
	     null},
	    {10,
	     "OrientationRoll@Device",
	     "Orientation Roll",
	     "OrientRo",
	     "°",
	     200,
	     null,
	     null,
	     null,
	     null},
	    {11,
	     "Light@Device",
	     "Light",
	     "Light",
	     "lux",
	     null,
	     null,
	     null,
	     null,
	     null},
	    {12,
	     "Proximity@Device",
	     "Proximity",
	     "Proxim",
	     "cm",
	     null,
	     null,
	     null,
	     null,
	     null},
	    {13,
	     "TemperatureAmbient@Device",
	     "Ambient Temperature °C",
	     "Amb.Temp",
	     "°C",
	     null,
	     null,
	     null,
	     null,
	     null},
	    {14,
	     "TemperatureDevice@Device",
	     "Device Temperature °C",
	     "Dev.Temp",
	     "°C",
	     null,
	     null,
	     null,
	     null,
	     null},
	    {15,
	     "Pressure@Device",
	     "Pressure",
	     "Pressure",
	     "mbar",
	     null,
	     null,
	     null,
	     null,
	     null},
	    {16,
	     "Humidity@Device",
	     "Relative Humidity",
	     "R.Humid",
	     "%",
	     null,
	     null,
	     null,
	     null,
	     null},
	    {17,
		     "TemperatureAmbientImperial@Device",
		     "Ambient Temperature °F",
		     "Amb.Temp",
		     "°F",
		     null,
		     null,
		     null,
		     null,
		     null},
	    {18,
		     "TemperatureDeviceImperial@Device",
		     "Device Temperature °F",
		     "Dev.Temp",
		     "°F",
		     null,
		     null,
		     null,
		     null,
		     null},
	    {19,
	     "SignalStrengthGSM@Device",
	     "Signal Strength GSM",
	     "GSM Sig.",
	     "dBm",
	     null,
	     null,
	     null,
	     null,
	     null},
	    {20,
	     "SignalStrengthWIFI@Device",
	     "Signal Strength WIFI",
	     "WIFI Sig",
	     "dBm",
	     null,
	     null,
	     null,
	     null,
	     null},
	    {21,
	     "SignalStrengthBluetooth@Device",
	     "Signal Strength Bluetooth",
	     "BT Sig.",
	     "dBm",
	     null,
	     null,
	     null,
	     null,
	     null},
		{22,
		     "GravityX@Device",
		     "Gravity X",
		     "Grav.X",
		     "m/s^2",
		     20,
		     1,
		     null,
		     null,
		     null},
		{23,
		     "GravityY@Device",
		     "Gravity Y",
		     "Grav.Y",
		     "m/s^2",
		     20,
		     1,
		     null,
		     null,
		     null},
		{24,
		     "GravityZ@Device",
		     "Gravity Z",
		     "Grav.Z",
		     "m/s^2",
		     20,
		     1,
		     null,
		     null,
		     null},
		{25,
		     "GyroscopeX@Device",
		     "Gyroscope X",
		     "Gyr.X",
		     "rad/s",
		     20,
		     1,
		     null,
		     null,
		     null},
		{26,
		     "GyroscopeY@Device",
		     "Gyroscope Y",
		     "Gyr.Y",
		     "rad/s",
		     20,
		     1,
		     null,
		     null,
		     null},
		{27,
			     "GyroscopeZ@Device",
			     "Gyroscope Z",
			     "Gyr.Z",
			     "rad/s",
			     20,
			     1,
			     null,
			     null,
			     null},
		{28,
		     "LinearAccelerationX@Device",
		     "Linear Acceleration X",
		     "LAccX",
		     "m/s^2",
		     20,
		     1,
		     null,
		     null,
		     null},
		{29,
		     "LinearAccelerationY@Device",
		     "Linear Acceleration Y",
		     "LAccY",
		     "m/s^2",
		     20,
		     1,
		     null,
		     null,
		     null},
		{30,
		     "LinearAccelerationZ@Device",
		     "Linear Acceleration Z",
		     "LAccZ",
		     "m/s^2",
		     20,
		     1,
		     null,
		     null,
		     null},
		{31,
		     "RotationVectorX@Device",
		     "Rotation Vector X",
		     "RotVX",
		     null,
		     20,
		     1,
		     null,
		     null,
		     null},
		{32,
		     "RotationVectorY@Device",
		     "Rotation Vector Y",
		     "RotVY",
		     null,
		     20,
		     1,
		     null,
		     null,
		     null},
		{33,
		     "RotationVectorZ@Device",
		     "Rotation Vector Z",
		     "RotVZ",
		     null,
		     20,
		     1,
		     null,
		     null,
		     null},
	    {34,
	      "StepDetector@Device",
	      "Step Detector",
	      "Step det.",
	      null,
	      null,
	      null,
	      null,
	      null,
	      "Point"},
		{35,
		     "StepCount@Device",
		     "Step Count since the last reboot while activated",
		     "Step count",
		     null,
		     null,
		     null,
		     null,
		     null,
		     null},
	    {36,
		     "BatteryLevel@Device",
		     "Battery Level",
		     "Bat.Lev",
		     "%",
		     null,
		     null,
		     new double[][] {
		    		 new double[] {Double.NEGATIVE_INFINITY, 10},
		    		 new double[] {10, 30},
		    		 new double[] {30, Double.POSITIVE_INFINITY}},
	         new int[][]{
	        		 new int[] {0xFFFF0000, 0x3FFF0000},
	        		 new int[] {0xFFFFFF00, 0x3FFFFF00},
	        		 new int[] {0xFF00FF00, 0x3F00FF00}},
		     null},
	    {37,
			     "BatteryTemperature@Device",
			     "Battery Temperature",
			     "Bat.Temp",
			     "°C",
			     null,
			     1,
			     null,
			     null,
			     null},    
	    {38,
			     "BatteryVoltage@Device",
			     "Battery Voltage",
			     "Bat.Volt",
			     "V",
			     null,
			     2,
			     null,
			     null,
			     null}};
	
    /** constant to identify the tables */
    static final int PROPERTIES = 1;
    /**
     * These codes are what uriMatcher returns; query and getType switch on them.
     */
    static final int PROFILES = 2;
    static final int READINGS = 3;

    /** uri matcher to identify the table being queried */
    static final UriMatcher uriMatcher;
    static {
      // Maps the three path names under this authority to table codes. Any other URI gets
      // NO_MATCH, which query and getType reject with IllegalArgumentException.
      uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
      uriMatcher.addURI("io.mellevex.iotool.serviceandroid.IoToolSensorServiceDeviceProvider", "properties", PROPERTIES);
      uriMatcher.addURI("io.mellevex.iotool.serviceandroid.IoToolSensorServiceDeviceProvider", "profiles", PROFILES);
      uriMatcher.addURI("io.mellevex.iotool.serviceandroid.IoToolSensorServiceDeviceProvider", "readings", READINGS);
   }
	
	@Override
	public boolean onCreate() {
		// Nothing needs setting up, since the data is static and sensors are looked up on each
		// query.
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The tables are built from constants, so every insert fails.
		throw new SQLException("Failed to add a record into " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		MatrixCursor cursor;
        switch (uriMatcher.match(uri)){
	        case PROPERTIES:
	             // The properties table is always exactly one row.
	             cursor = new MatrixCursor(propertyColumns);
	             cursor.addRow(propertyRow);
	             break;
	        case PROFILES:
	             cursor = new MatrixCursor(profileColumns);
	             // Each profile's reading list becomes one string. Profiles are not filtered, so a
	             // profile can name readings that the readings query leaves out on this device.
	             for (int i=0;i<profileRows.length;i++){
	            	 cursor.addRow(new Object[]{
	            			 profileRows[i][0],
	            			 profileRows[i][1],
	            			 IoToolUtils.stringArrayToString((String[]) profileRows[i][2])});
	             };
	             break;
	        case READINGS:
	             cursor = new MatrixCursor(readingColumns);
	             
	             /**
	              * CHECK THE SENSORS AND ADD THE ACCORDING READINGS
	              */
				 boolean[] readingsAvailable=new boolean[readingRows.length];
				 // Every flag starts false; a row is returned only if a later step sets its flag.
				 for (int i=0;i<readingsAvailable.length;i++)
				     readingsAvailable[i]=false;					             
	             // A sensor-backed reading row is returned only if the device reports a matching
	             // sensor type.
	             final SensorManager sensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
	             // TYPE_ALL lists every sensor, and several sensors of one type just set the same
	             // flags again.
	             List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
	             for (int i=0;i<deviceSensors.size();i++){
			 	     switch (deviceSensors.get(i).getType()){
					    // The accelerometer enables X, Y, Z and the absolute-value row, indices 0
					    // to 3 (_id 1 to 4).
					    case Sensor.TYPE_ACCELEROMETER:
					    	 readingsAvailable[0]=true;
					    	 readingsAvailable[1]=true;
					    	 readingsAvailable[2]=true;
					    	 readingsAvailable[3]=true;
					   		 break;
					    case Sensor.TYPE_MAGNETIC_FIELD:
					    	 readingsAvailable[4]=true;
					    	 readingsAvailable[5]=true;
					    	 readingsAvailable[6]=true;
					   		 break;
					    case Sensor.TYPE_ORIENTATION:
					    	 readingsAvailable[7]=true;
					    	 readingsAvailable[8]=true;
					    	 readingsAvailable[9]=true;
					   		 break;
					    // The indices in these cases are not in _id order: gyroscope is indices 24
					    // to 26 (_id 25 to 27), while gravity further down is 21 to 23.
					    case Sensor.TYPE_GYROSCOPE:
					    	 readingsAvailable[24]=true;
					    	 readingsAvailable[25]=true;
					    	 readingsAvailable[26]=true;
					   		 break;
					    case Sensor.TYPE_LIGHT:
					    	 readingsAvailable[10]=true;
					   		 break;
					    case Sensor.TYPE_PRESSURE:
					    	 readingsAvailable[14]=true;
					   		 break;
					    // One temperature sensor enables both the Celsius and Fahrenheit device
					    // rows, indices 13 and 17; ambient temperature below does the same with 12
					    // and 16.
					    case Sensor.TYPE_TEMPERATURE:
					    	 readingsAvailable[13]=true;
					    	 readingsAvailable[17]=true;
					   		 break;
					    case Sensor.TYPE_PROXIMITY:
					    	 readingsAvailable[11]=true;
					   		 break;
					    case Sensor.TYPE_GRAVITY:
					    	 readingsAvailable[21]=true;
					    	 readingsAvailable[22]=true;
					    	 readingsAvailable[23]=true;
					   		 break;
					    case Sensor.TYPE_LINEAR_ACCELERATION:
					    	 readingsAvailable[27]=true;
					    	 readingsAvailable[28]=true;
					    	 readingsAvailable[29]=true;
					   		 break;
					    case Sensor.TYPE_ROTATION_VECTOR:
					    	 readingsAvailable[30]=true;
					    	 readingsAvailable[31]=true;
					    	 readingsAvailable[32]=true;
					   		 break;
					    case Sensor.TYPE_RELATIVE_HUMIDITY:
					    	 readingsAvailable[15]=true;
					   		 break;
					    case Sensor.TYPE_AMBIENT_TEMPERATURE:
					    	 readingsAvailable[12]=true;
					    	 readingsAvailable[16]=true;
					   		 break;
					    // Step detector and step counter each map to a single row, indices 33 and
					    // 34.
					    case Sensor.TYPE_STEP_DETECTOR:
					    	 readingsAvailable[33]=true;
					   		 break;
					    case Sensor.TYPE_STEP_COUNTER:
					    	 readingsAvailable[34]=true;
					   		 break;
					   	// Any other sensor type adds no rows.
					   	default: 
				     } 

	             }
				 PackageManager pm = getContext().getPackageManager();
	             // Signal-strength rows depend on system features rather than sensors: telephony
	             // enables GSM (index 18), Wi-Fi enables index 19 and Bluetooth enables index 20.
	             if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
	            	 readingsAvailable[18]=true;
	             }
	             if (pm.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
	            	 readingsAvailable[19]=true;
	             }
	             if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
	            	 readingsAvailable[20]=true;
	             }
	             // The three battery rows, indices 35 to 37, are included on every device without
	             // any check.
	             readingsAvailable[35]=true;
				 readingsAvailable[36]=true;
				 readingsAvailable[37]=true;
	             
	             // Rows come out in catalogue order. For example, a device with only an
	             // accelerometer and Wi-Fi gets _id 1 to 4, 20 and 36 to 38.
	             for (int i=0;i<readingRows.length;i++){
		            	if (readingsAvailable[i])
		            		cursor.addRow(new Object[]{
				            			 readingRows[i][0],
				            			 readingRows[i][1],
				            			 readingRows[i][2],
				            			 readingRows[i][3],
				            			 readingRows[i][4],
				            			 readingRows[i][5],
				            			 readingRows[i][6],
				            			 IoToolUtils.doubleMatrixToString((double[][]) readingRows[i][7]),
				            			 IoToolUtils.intMatrixToString((int[][]) readingRows[i][8]),
				            			 readingRows[i][9]});
	             }
	             break;
	        default:
	                throw new IllegalArgumentException("Unknown URI "+uri);
        }
    
        // The cursor is not sorted or projected; projection, selection and sortOrder are ignored.
        return cursor;    
    
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// No row is ever removed, so zero rows are reported as affected.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	/**
     * returns the mime type of the table addressed by the uri
     */
    @Override
    public String getType(Uri uri) {
       // Every known table is reported as a directory MIME type, meaning a set of rows rather than
       // a single item.
       switch(uriMatcher.match(uri)){
         case PROPERTIES:
              return "vnd.android.cursor.dir/vnd.iotool.properties";
         case PROFILES:
              return "vnd.android.cursor.dir/vnd.iotool.profiles";
         case READINGS:
              return "vnd.android.cursor.dir/vnd.iotool.readings";
         default:
                 throw new IllegalArgumentException("Unsupported URI: " + uri);
       }
    }
    
}

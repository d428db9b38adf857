/*
 * Stand-in for the maker's shared library (io.mellevex.iotool.library.base): the logger of one
 * reading. It appends "time;value" lines to IoTool/<reading id>.csv under external storage, where
 * the host app reads them.
 */
package io.mellevex.iotool.library.base;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class IoToolLogger {

	private final File file;
	private final boolean enabled;

	public IoToolLogger(String readingId, boolean enabled) {
		this.file = new File(new File(Environment.getExternalStorageDirectory(), "IoTool"), readingId + ".csv");
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public synchronized void addValue(long time, double value) {
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file, true)) {
			writer.write(time + ";" + value + "\n");
		} catch (IOException e) {
			Log.e("IoTool Log", "Cannot log to " + file + ": " + e.getMessage());
		}
	}

	public void addReading(long time, double value) {
		addValue(time, value);
	}
}

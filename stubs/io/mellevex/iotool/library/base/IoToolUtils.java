/*
 * Stand-in for the maker's shared library (io.mellevex.iotool.library.base), which no registry
 * serves: only the members that this project calls.
 */
package io.mellevex.iotool.library.base;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.stream.Collectors;

public class IoToolUtils {

	/** Joins the values with ","; null gives null. */
	public static String stringArrayToString(String[] values) {
		return values == null ? null : String.join(",", values);
	}

	/** Rows joined with ";", values with ","; null gives null. */
	public static String doubleMatrixToString(double[][] matrix) {
		return matrix == null ? null : Arrays.stream(matrix)
				.map(row -> Arrays.stream(row).mapToObj(String::valueOf).collect(Collectors.joining(",")))
				.collect(Collectors.joining(";"));
	}

	/** Rows joined with ";", values with ","; null gives null. */
	public static String intMatrixToString(int[][] matrix) {
		return matrix == null ? null : Arrays.stream(matrix)
				.map(row -> Arrays.stream(row).mapToObj(String::valueOf).collect(Collectors.joining(",")))
				.collect(Collectors.joining(";"));
	}

	/** "<app label> - <name>". */
	public static String buildTitle(Context context, String name) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()) + " - " + name;
	}

	/** Keeps the screen on while the activity shows. */
	public static void applyWindowSettings(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}

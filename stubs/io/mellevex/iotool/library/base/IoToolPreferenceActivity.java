/*
 * Stand-in for the maker's shared library (io.mellevex.iotool.library.base): the settings screens'
 * base class, with only the member that this project calls.
 */
package io.mellevex.iotool.library.base;

import android.app.ActionBar;
import android.preference.PreferenceActivity;

public class IoToolPreferenceActivity extends PreferenceActivity {

	/** The screen's action bar, which carries its title. */
	public ActionBar getTitleBar() {
		return getActionBar();
	}
}

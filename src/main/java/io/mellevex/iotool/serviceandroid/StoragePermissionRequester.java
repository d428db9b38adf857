/*
 * Runnable that asks the preferences screen for runtime write access to external storage, so that
 * the request can be posted and run later.
 */
package io.mellevex.iotool.serviceandroid;

import android.os.Build;

class StoragePermissionRequester implements Runnable {
    final IoToolSensorServiceDevicePreferences preferences;

    StoragePermissionRequester(IoToolSensorServiceDevicePreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * {@inheritDoc}
     *
     * @see Runnable#run()
     */
    @Override
    public void run() {
        // Runtime permission requests exist only from API 23 (M); older releases grant the
        // permission at install, so nothing is done there. The result comes back tagged with the
        // request code 69.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            preferences.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    69);
    }
}

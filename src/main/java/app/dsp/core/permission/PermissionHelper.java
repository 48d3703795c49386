package app.dsp.core.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Asks for the Bluetooth, location and storage permissions the app needs. The answers reach the
 * activity's onRequestPermissionsResult with request code 2560. Granted ones are asked for too:
 * the answer for storage is what loads the phone's music.
 */
public class PermissionHelper {

    private static final String[] PERMISSIONS = {
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private PermissionListener listener;

    public PermissionHelper(Activity activity, PermissionListener listener) {
        this.listener = listener;
        activity.requestPermissions(PERMISSIONS, 2560);
    }

    /** Scanning for the amplifier needs the fine location permission. */
    public boolean checkPermissions(Activity activity) {
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void release() {
        listener = null;
    }
}

/*
 * Builds one clickable row per bonded Bluetooth device each time the view is made, and passes the
 * tapped row's address to the listener. The permission flag is stored so that a value set before
 * onCreateView is shown once the state text exists. The listener must be set before any row or the
 * settings button is tapped, because both click handlers call it directly.
 */
package app.dsp.core.dialog;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravevel.nakamichi_application_660a.R;

/**
 * Picks the amplifier among the paired Bluetooth devices, and shows whether the location
 * permission (needed to scan for it) is granted, with a way to the location settings. Each device
 * row carries the device's address as its tag.
 */
public class LocationSettingsDialog extends DialogFragment {

    /**
     * Read once in the constructor from the system Bluetooth service.
     */
    private final BluetoothAdapter adapter;
    private LocationDialogListener listener;
    /**
     * The last value given to setPermissionState, applied again in onCreateView.
     */
    private boolean granted;
    private TextView stateText;

    private View.OnClickListener deviceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.onDeviceSelected((String) v.getTag());
        }
    };

    @SuppressLint("ValidFragment")
    public LocationSettingsDialog(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @SuppressLint("MissingPermission")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_location, container, false);
        LinearLayout devices = v.findViewById(R.id.layout_devices);
        // Only bonded devices are listed, so the amplifier must be paired before it can be picked.
        // The rows follow the set's iteration order.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            TextView row = new TextView(getActivity());
            row.setText(device.getName() + "\n" + device.getAddress());
            row.setTextSize(18);
            row.setPadding(24, 16, 24, 16);
            // This tag is the value deviceListener hands to onDeviceSelected.
            row.setTag(device.getAddress());
            row.setOnClickListener(deviceListener);
            devices.addView(row);
        }
        stateText = v.findViewById(R.id.tv_location_state);
        // Shows a permission state that arrived before the view existed.
        setPermissionState(granted);
        Button settingsButton = v.findViewById(R.id.btn_location_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLocationSettingsClick();
            }
        });
        return v;
    }

    public void setListener(LocationDialogListener listener) {
        this.listener = listener;
    }

    /** Kept until the view exists, since the dialog is often still being added when this comes. */
    public void setPermissionState(boolean granted) {
        this.granted = granted;
        // Before the view exists, only the field is updated.
        if (stateText != null) {
            stateText.setText(granted ? R.string.location_granted : R.string.location_not_granted);
        }
    }
}

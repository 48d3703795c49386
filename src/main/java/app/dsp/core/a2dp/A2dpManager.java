/*
 * Asks for the A2DP profile proxy and registers the connection-state receiver, both in the
 * constructor; the proxy arrives later through profileListener. setAddress must come before
 * connect or disconnect can act, and before any broadcast is matched. Until then every broadcast
 * is dropped, since equalsIgnoreCase(null) is false. The state field holds the last state
 * broadcast for that address, and isConnected reads it.
 */
package app.dsp.core.a2dp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.dsp.core.util.Logger;

/**
 * The phone's Bluetooth audio (A2DP) link to the amplifier. Connecting goes through the A2DP
 * profile's hidden connect(BluetoothDevice); the state the listener hears comes from the
 * profile's connection-state broadcasts for the amplifier's address, so it follows connects made
 * by the system too.
 */
public class A2dpManager {

    private final BluetoothAdapter adapter;
    /**
     * Null until the proxy arrives through profileListener, and null again after the service
     * disconnects; invoke does nothing while it is null.
     */
    private BluetoothA2dp a2dp;
    private A2dpListener listener;
    private String address;
    /**
     * Starts as disconnected and is changed only by the receiver below.
     */
    private int state = BluetoothProfile.STATE_DISCONNECTED;

    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            a2dp = (BluetoothA2dp) proxy;
        }

        @Override
        public void onServiceDisconnected(int profile) {
            a2dp = null;
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Broadcasts for other devices are ignored, and so is every broadcast while no address
            // is set.
            if (device == null || !device.getAddress().equalsIgnoreCase(address)) {
                return;
            }
            // Stored even when no listener is set, so isConnected stays current.
            state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            if (listener == null) {
                return;
            }
            // Other states, such as disconnecting, update state but reach no callback.
            if (state == BluetoothProfile.STATE_CONNECTING) {
                listener.onConnecting();
            } else if (state == BluetoothProfile.STATE_CONNECTED) {
                listener.onConnected();
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                listener.onDisconnected();
            }
        }
    };

    public A2dpManager(Context context) {
        // getAdapter can return null on hardware without Bluetooth; the receiver is still
        // registered in that case.
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter != null) {
            adapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);
        }
        context.registerReceiver(receiver, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
    }

    public void setListener(A2dpListener listener) {
        this.listener = listener;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isConnected() {
        return state == BluetoothProfile.STATE_CONNECTED;
    }

    public void connect() {
        invoke("connect");
    }

    public void disconnect() {
        invoke("disconnect");
    }

    /** Calls the profile's hidden connect/disconnect(BluetoothDevice) for the amplifier. */
    @SuppressLint("MissingPermission")
    private void invoke(String method) {
        // Without the proxy or an address, the call is skipped without a log entry.
        if (a2dp == null || address == null) {
            return;
        }
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            // The method is found by name through reflection because it is not in the public API.
            // Any failure is only logged, including a missing method or an error raised inside the
            // call.
            BluetoothA2dp.class.getMethod(method, BluetoothDevice.class).invoke(a2dp, device);
        } catch (Exception e) {
            Logger.log("A2dpManager", method + " failed: " + e);
        }
    }
}

/*
 * Callbacks through which A2dpManager reports the amplifier's Bluetooth audio link state.
 */
package app.dsp.core.a2dp;

public interface A2dpListener {
    void onConnected();

    void onConnecting();

    void onDisconnected();
}

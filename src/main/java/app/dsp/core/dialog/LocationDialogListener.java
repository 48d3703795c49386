/*
 * Receives the chosen device address and taps on the settings button.
 */
package app.dsp.core.dialog;

public interface LocationDialogListener {
    void onDeviceSelected(String address);

    void onLocationSettingsClick();
}

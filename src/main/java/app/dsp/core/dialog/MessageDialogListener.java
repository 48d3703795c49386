/*
 * Receives which question was answered and whether it was confirmed.
 */
package app.dsp.core.dialog;

public interface MessageDialogListener {
    void onResult(int msgType, boolean confirmed);
}

package app.router;

/**
 * EQ edits of the equalizer page, and its own back button (the title bar is hidden there).
 */
public interface EqualizerListener {
    void onParamChange(int paramId, int val);

    void onBack();
}

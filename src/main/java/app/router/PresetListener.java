package app.router;

/**
 * Preset page actions. Pair modes: front 0/1/2, rear 0/3/4, sw 0/5/6, B 0/7/8, all 0/1-4.
 */
public interface PresetListener {
    /** preset is the device's index, 0-5 */
    void onResetPreset(int preset);

    /** preset numbered from 1, data is the name in UTF-8 */
    void onSavePreset(int preset, byte[] data);

    void onFactoryReset();

    /** preset is the built-in EQ type, a row block of DspUtils' gain tables */
    void onLocalEfx(int preset);

    void onSoundFrontChange(int pairMode);

    void onSoundRearChange(int pairMode);

    void onSoundSwChange(int pairMode);

    void onSoundBChange(int pairMode);

    void onSoundAllChange(int pairMode);

    /** a pair was picked while the all-sync is on */
    void onSoundAllSelected();

    /** mode 1-6 */
    void onCallModeChange(int mode);

    void onParamChange(int paramId, int val);
}

package app.router;

/**
 * Main page actions: preset choice, call mode, page switch, password check and input choice.
 */
public interface MainListener {
    void onParamChange(int paramId, int val);

    /** mode 1-6 */
    void onCallModeChange(int mode);

    /** 0 output, 1 general, 2 EQ, 3 presets, 4 mixer, 5 music */
    void onPageChange(int mode);

    void onPasswordResult(boolean auth);

    /** 0 the input of output 1, 1 the input of output 2 */
    void onInputSelect(int source);
}

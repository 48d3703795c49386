package app.router;

/**
 * Crossover edits of the general page, one parameter address and value at a time.
 */
public interface GeneralControlListener {
    void onParamChange(int paramId, int val);
}

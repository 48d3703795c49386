package app.router;

public interface MixerController {
    /**
     * Sends one mixer input address with its new value.
     */
    void onMixerChanged(int paramId, int val);
}

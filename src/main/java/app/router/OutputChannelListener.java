package app.router;

/**
 * Changes on one output channel strip, with the channel's index.
 */
public interface OutputChannelListener {
    void onVolumeChanged(int channel, int value);

    void onMuteChanged(int channel, boolean state);

    void onPhaseChanged(int channel, boolean state);

    void onRouterClicked(int channel);
}

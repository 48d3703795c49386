package app.dsp.core.config;

/**
 * Parameter addresses, one entry per output channel unless said otherwise.
 */
public class ChannelIds {

    private static int[] block(int start, int count, int step) {
        int[] addresses = new int[count];
        for (int i = 0; i < count; i++) {
            addresses[i] = start + i * step;
        }
        return addresses;
    }

    /** The router item of each channel. */
    public static final int[] router = block(100, ChannelConfig.channelCount, 1);

    /** The channels' default router items, written before any device data. */
    public static final int[] defaultParamAddr = router;

    /** Level with the mute flag in bit 15. */
    public static final int[] level = block(120, ChannelConfig.channelCount, 1);

    /** Phase: 1 inverted, 0 normal. */
    public static final int[] phase = block(140, ChannelConfig.channelCount, 1);

    public static final int[] highPassFreq = block(160, ChannelConfig.channelCount, 1);
    public static final int[] highPassType = block(180, ChannelConfig.channelCount, 1);
    public static final int[] lowPassFreq = block(200, ChannelConfig.channelCount, 1);
    public static final int[] lowPassType = block(220, ChannelConfig.channelCount, 1);

    public static final int[] masterLevelAddr = {240};

    /** The preset made current. */
    public static final int presetAddr = 241;

    /** 14 mixer inputs per output: bit 0 on, level in the upper bits. */
    public static final int[] mixerIds = block(300, ChannelConfig.channelCount * 14, 1);

    /** First band of each channel; a band's gain, frequency and Q follow 4 addresses apart. */
    public static final int[] eqGainAddr = block(2000, ChannelConfig.channelCount, 31 * 4);
    public static final int[] eqFreqAddr = block(2001, ChannelConfig.channelCount, 31 * 4);
    public static final int[] eqQAddr = block(2002, ChannelConfig.channelCount, 31 * 4);
}

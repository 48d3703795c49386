package app.dsp.core.config;

/**
 * The amplifier's channel layout, shared by every page.
 */
public class ChannelConfig {

    /** Output channels in use: pairs 0-1, 2-3, 4-5, 6-7, and 8-9 for the stereo bridge. */
    public static int channelCount = 10;

    /** The channels that the "all" sync copies to. */
    public static int[] groupChannels = {0, 1, 2, 3};

    /** The input values that can be chosen, at most six. 0 means OFF on the second output. */
    public static int[] inputList = {1, 2, 3, 5, 6, 7};

    /** Handed to BTService before connecting. */
    public static String deviceModel = "660A";

    /** 1 while address 4000 holds a positive value. */
    public static int dspState = 0;

    /** EQ bands per channel: 15 or 31. */
    public static int eqBandCount = 15;

    /** 1 while the stereo bridge (4000) is on. */
    public static int stereoBridge = 0;
}

package app.dsp.core.util;

import app.dsp.core.config.ChannelConfig;

/**
 * Value packing and the tables the pages share. EQ gains are raw steps of 0.1 dB with 120 at 0 dB;
 * EQ frequencies are raw hertz; crossover frequencies are codes of 1/12 octave from 20 Hz.
 */
public class DspUtils {

    /** Raw EQ gain of 0 dB. */
    public static final int GAIN_ZERO = 120;

    /** Raw Q (bit 15 aside) times qScale is Q in hundredths. */
    public static final double qScale = 0.5;

    /** Set while the device uses the extended Q range, marked by bit 15 of its Q values. */
    public static boolean qHighRange = false;

    /** The Q values that can be chosen, normal and extended range, in steps of 0.1. */
    public static final float[] qValues = qTable(4, 100);
    public static final float[] qValuesHigh = qTable(4, 200);

    public static final int[] bandFreqs15 = {
            25, 40, 63, 100, 160, 250, 400, 630, 1000, 1600, 2500, 4000, 6300, 10000, 16000
    };

    public static final int[] bandFreqs = {
            20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 315, 400, 500, 630, 800, 1000,
            1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000
    };

    /** The built-in EQs over 15 bands, in dB; their names are the local_efx strings. */
    private static final int[][] efxCurves = {
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {-2, -1, 0, 1, 2, 3, 3, 2, 1, 0, 0, 1, 2, 1, 0},
            {4, 4, 3, 2, 0, -1, -2, -1, 0, 1, 2, 3, 4, 4, 3},
            {3, 3, 2, 1, 1, 0, -1, -1, 0, 1, 1, 2, 3, 3, 2}
    };

    /** Raw gains: row channel + type * 8, one column per band. */
    public static final int[][] efxGains15 = new int[efxCurves.length * 8][15];
    public static final int[][] efxGains = new int[efxCurves.length * 8][31];

    /** Crossover defaults in hertz, one per router item (ch_router_item). */
    public static final int[] defaultHighPass = {
            20,
            3000, 300, 40, 300, 40, 20, 3000, 300, 40, 300, 40, 20,
            3000, 300, 40, 40, 20, 3000, 300, 40, 40, 20,
            80, 80, 80, 80,
            20, 20, 20,
            80, 80
    };
    public static final int[] defaultLowPass = {
            20000,
            20000, 3000, 300, 20000, 3000, 20000, 20000, 3000, 300, 20000, 3000, 20000,
            20000, 3000, 300, 3000, 20000, 20000, 3000, 300, 3000, 20000,
            20000, 20000, 20000, 20000,
            80, 80, 80,
            20000, 20000
    };

    static {
        for (int row = 0; row < efxGains15.length; row++) {
            for (int band = 0; band < 15; band++) {
                efxGains15[row][band] = GAIN_ZERO + efxCurves[row / 8][band] * 10;
            }
            for (int band = 0; band < 31; band++) {
                efxGains[row][band] = efxGains15[row][band * 15 / 31];
            }
        }
    }

    private static float[] qTable(int first, int last) {
        float[] table = new float[last - first + 1];
        for (int i = 0; i < table.length; i++) {
            table[i] = (float) ((first + i) / 10.0);
        }
        return table;
    }

    /** The position of an input value in ChannelConfig.inputList, or -1. */
    public static int toIndex(int input) {
        for (int i = 0; i < ChannelConfig.inputList.length; i++) {
            if (ChannelConfig.inputList[i] == input) {
                return i;
            }
        }
        return -1;
    }

    /** A level in bits 0-14 with a flag (mute) in bit 15. */
    public static int packLevel(boolean flag, int level) {
        return (flag ? 0x8000 : 0) | (level & 0x7fff);
    }

    public static int unpackLevel(int value) {
        return value & 0x7fff;
    }

    public static boolean unpackFlag(int value) {
        return (value & 0x8000) != 0;
    }

    public static int encodeFlag(boolean flag) {
        return flag ? 1 : 0;
    }

    public static boolean decodeFlag(int value) {
        return value != 0;
    }

    /** The crossover code nearest to a frequency in hertz. */
    public static int toFreqCode(int hz) {
        int code = (int) Math.round(12 * Math.log(hz / 20.0) / Math.log(2));
        return Math.max(0, Math.min(FREQ_CODE_MAX, code));
    }

    public static int fromFreqCode(int code) {
        return (int) Math.round(20 * Math.pow(2, code / 12.0));
    }

    /** The highest crossover code, 20480 Hz. */
    public static final int FREQ_CODE_MAX = 120;

    /** Q in hundredths, rounded to the 0.1 steps of the tables. */
    public static int roundQ(int hundredths) {
        return (hundredths + 5) / 10 * 10;
    }

    /** The position in the table of the current range of the Q nearest to hundredths. */
    public static int indexOfQ(int hundredths) {
        float[] table = qHighRange ? qValuesHigh : qValues;
        int best = 0;
        for (int i = 1; i < table.length; i++) {
            if (Math.abs(table[i] * 100 - hundredths) < Math.abs(table[best] * 100 - hundredths)) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Q in whole hundredths (rounded: 1.3f lies just below 1.3); divided by qScale it is the raw
     * value without the range bit.
     */
    public static double qToRaw(double q) {
        return Math.round(q * 100);
    }
}

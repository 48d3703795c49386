package com.bravevel.nakamichi_application_660a.service;

/**
 * A left/right pair of router items and the channels routed to them. The link mode is shared by
 * every slot: 0 off, 1 copies left to right, 2 right to left.
 */
public class DspSlot {

    private static int linkMode = 0;

    private int sourceChannel;
    private int targetChannel;

    /**
     * Either channel is -1 when nothing is routed to that item.
     */
    public DspSlot(int sourceChannel, int targetChannel) {
        this.sourceChannel = sourceChannel;
        this.targetChannel = targetChannel;
    }

    public boolean isLinked() {
        return sourceChannel >= 0 && targetChannel >= 0;
    }

    public int getSourceChannel() {
        return sourceChannel;
    }

    public int getTargetChannel() {
        return targetChannel;
    }

    public static void setLinkMode(int mode) {
        linkMode = mode;
    }

    public static int getSyncMode() {
        return linkMode;
    }

    public static boolean isLinkActive() {
        return linkMode != 0;
    }
}

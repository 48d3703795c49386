package com.bravevel.nakamichi_application_660a.service;

/**
 * A track on the device's USB media. The cluster is the device's unique number for the file and
 * is how the playing track is found.
 */
public class MusicTrackInfo {

    private int trackCluster;
    private String trackString;
    private int folderIndex;

    public MusicTrackInfo(int trackCluster, String trackString, int folderIndex) {
        this.trackCluster = trackCluster;
        this.trackString = trackString;
        this.folderIndex = folderIndex;
    }

    public int getTrackCluster() {
        return trackCluster;
    }

    public String getTrackString() {
        return trackString;
    }

    public int getFolderIndex() {
        return folderIndex;
    }
}

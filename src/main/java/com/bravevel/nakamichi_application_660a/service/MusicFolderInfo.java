package com.bravevel.nakamichi_application_660a.service;

/**
 * A folder on the device's USB media: its tracks are trackStart .. trackStart + trackNum - 1.
 */
public class MusicFolderInfo {

    private int trackStartIndex;
    private int trackNum;
    private String folderString;

    public MusicFolderInfo(int trackStartIndex, int trackNum, String folderString) {
        this.trackStartIndex = trackStartIndex;
        this.trackNum = trackNum;
        this.folderString = folderString;
    }

    public int getTrackStartIndex() {
        return trackStartIndex;
    }

    public int getTrackNum() {
        return trackNum;
    }

    public String getFolderString() {
        return folderString;
    }

    /**
     * Only folders that hold tracks go in the folder list.
     */
    public boolean getListed() {
        return trackNum > 0;
    }
}

/*
 * Callbacks for Bluetooth scanning, connecting and reloading the device's settings, DSP downloads,
 * call mode changes, presets and the USB music player's state. Values arrive as parsed ints,
 * except preset names, which come as the raw response bytes.
 */
package com.bravevel.nakamichi_application_660a.service;

/**
 * Everything BTService reports. Every method is called on the main thread.
 */
public interface BTServiceCallback {

    void onDSPDownloadSuccess(boolean success);

    void onProgress(int percent);

    void onBTScanUpdate(String address);

    void onBTScanOver();

    void onDeviceConnected();

    void onDeviceConnectFail();

    void onDeviceConnecting();

    void onReloading();

    void onReloadSuccess();

    void onDeviceDisconnected();

    /**
     * The names come as the response's bytes, so the listener parses them itself.
     */
    void onPresetNamesUpdate(byte[] response);

    void onMediaStateUpdate();

    void onPresetSaved();

    void onDownloading();

    void onPlayStateUpdate(int playState, int repeatState);

    void onCallModeChanging();

    void onCallModeSaved(int mode);

    void onCallModeOk();

    void onClusterUpdate(int cluster);

    void onVolumeUpdate(int volume);

    void onPlayModeUpdate(int randomState, int scanState);

    void onPlayTimeUpdate(int minute, int second);

    void onTotalTimeUpdate(int minute, int second);

    void onTrackPositionUpdate(int currentIndex, int totalTracks);

    void onTrackInfoUpdate(int trackIndex);

    void onFolderId3Update();

    void onFolderInfoUpdate(int folderIndex);

    void onTrackId3Update();

    void onMusicPlayerReloadOver();
}

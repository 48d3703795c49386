package app.musicplayer.volume;

/**
 * Receives each volume step of a VolumeController.
 */
public interface VolumeChangeListener {
    void onVolumeChanged(int volume);
}

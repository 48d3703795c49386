package app.musicplayer.config;

/**
 * The device's track format codes, in the order of the track_form strings.
 */
public class TrackFormCodes {
   // MP3, WMA, AAC, FLAC, WAV
   public static final int[] codes = new int[]{1, 2, 3, 4, 5};
}

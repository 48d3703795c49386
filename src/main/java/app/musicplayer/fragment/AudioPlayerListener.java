package app.musicplayer.fragment;

/**
 * State of the phone's own player, as AudioPlayFragment reports it.
 */
public interface AudioPlayerListener {
   void onPlayingChanged(boolean isPlaying);

   void onShuffleChanged(boolean shuffle);

   /**
    * 0 normal, 1 repeat all, 2 repeat one.
    */
   void onLoopChanged(int loopMode);

   /**
    * currentTrack counts from 1.
    */
   void onTrackNumbersChanged(int currentTrack, int totalTracks);

   void onPositionChanged(int currentSeconds, int totalSeconds);

   void onMetaChanged(int sampleRate, int frameRate, int bitRate);

   void onFolder(String folder);

   void onId3(String id3);
}

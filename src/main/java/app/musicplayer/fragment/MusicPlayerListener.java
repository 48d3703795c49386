package app.musicplayer.fragment;

/**
 * Events of the music page: volume, input choice, the device's playback commands and its list.
 */
public interface MusicPlayerListener {
   void onVolumeChange(int volume);

   /**
    * src 0 is the main input, 1 the sub input; val is the input value (0 = OFF).
    */
   void onInputSelected(int src, int val);

   /**
    * 0 play, 1 pause, 3 prev, 4 next, 5 repeat.
    */
   void onMediaCommand(int cmd);

   void onPlayListItemSelected(int position);

   void onPlayListItemTouch(int position);

   void onFolderListClick();

   void onRefreshClick();
}

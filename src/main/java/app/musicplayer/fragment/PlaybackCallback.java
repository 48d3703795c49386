package app.musicplayer.fragment;

/**
 * Events of UsbPlayFragment's list and buttons.
 */
public interface PlaybackCallback {
   /**
    * A row was tapped; position is the row's position as it was put in the list.
    */
   void onSeek(int position);

   /**
    * The refresh button was pressed.
    */
   void onStop();

   /**
    * A row was touched (pressed down).
    */
   void onMode(int position);

   /**
    * The folder-list button was pressed.
    */
   void onResume();
}

package app.musicplayer.fragment;

/**
 * Events of UsbPlayFragment's list and buttons.
 */
public interface PlaybackCallback {
   /**
    * A row was tapped; position is the row's position as it was put in the list.
    */
   void onPlayListItemSelected(int position);

   /**
    * The refresh button was pressed.
    */
   void onRefreshClick();

   /**
    * A row was touched (pressed down).
    */
   void onPlayListItemTouch(int position);

   /**
    * The folder-list button was pressed.
    */
   void onFolderListClick();
}

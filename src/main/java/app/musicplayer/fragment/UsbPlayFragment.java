package app.musicplayer.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bravevel.nakamichi_application_660a.R;

/**
 * The device's folder or track list (input 7), with its title, a status text (loading progress or
 * track numbers) and the folder-list and refresh buttons. Rows are kept by the position they were
 * put at, which is what a tap or touch reports: rows arrive in any order and folder numbers may
 * have gaps. All setters may run before the view exists.
 */
public class UsbPlayFragment extends Fragment {
   private static final int PLAYING_COLOR = 0xFF90CAF9;

   private final SparseArray<String> rows = new SparseArray<String>();
   private PlaybackCallback playbackCallback;
   private TextView titleView;
   private TextView statusView;
   private ListView listView;
   private String title = "";
   private String status = "";
   private int playingPosition = -1;
   private int scrollPosition = -1;

   private final BaseAdapter adapter = new BaseAdapter() {
      @Override
      public int getCount() {
         return rows.size();
      }

      @Override
      public Object getItem(int i) {
         return rows.valueAt(i);
      }

      @Override
      public long getItemId(int i) {
         return rows.keyAt(i);
      }

      @Override
      public View getView(int i, View convertView, ViewGroup parent) {
         TextView row = (TextView) convertView;
         if (row == null) {
            row = (TextView) LayoutInflater.from(parent.getContext())
                  .inflate(android.R.layout.simple_list_item_1, parent, false);
         }
         row.setText(rows.valueAt(i));
         boolean isPlaying = rows.keyAt(i) == playingPosition;
         row.setActivated(isPlaying);
         row.setBackgroundColor(isPlaying ? PLAYING_COLOR : Color.TRANSPARENT);
         return row;
      }
   };

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_usb_play, container, false);
      titleView = view.findViewById(R.id.tv_usb_title);
      titleView.setText(title);
      statusView = view.findViewById(R.id.tv_usb_status);
      statusView.setText(status);
      listView = view.findViewById(R.id.lv_usb_list);
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View row, int i, long id) {
            playbackCallback.onPlayListItemSelected(rows.keyAt(i));
         }
      });
      listView.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
               int i = listView.pointToPosition((int) event.getX(), (int) event.getY());
               if (i != ListView.INVALID_POSITION) {
                  playbackCallback.onPlayListItemTouch(rows.keyAt(i));
               }
            }
            // The list's own touch handling (scrolling, taps) goes on.
            return false;
         }
      });
      Button folderButton = view.findViewById(R.id.btn_usb_folders);
      folderButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            playbackCallback.onFolderListClick();
         }
      });
      Button refreshButton = view.findViewById(R.id.btn_usb_refresh);
      refreshButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            playbackCallback.onRefreshClick();
         }
      });
      scrollToRow();
      return view;
   }

   public void setPlaybackCallback(PlaybackCallback callback) {
      this.playbackCallback = callback;
   }

   /**
    * The status text: loading progress or the track numbers.
    */
   public void setStatusText(String text) {
      this.status = text;
      if (this.statusView != null) {
         this.statusView.setText(this.status);
      }
   }

   /**
    * Empties the list.
    */
   public void clearRows() {
      this.rows.clear();
      this.adapter.notifyDataSetChanged();
   }

   /**
    * Clears the playing row's highlight.
    */
   public void clearPlayingRow() {
      this.playingPosition = -1;
      this.adapter.notifyDataSetChanged();
   }

   /**
    * Puts a track row at position; number counts from 0 and is shown from 1.
    */
   public void setTrackRow(int position, int number, String name) {
      this.rows.put(position, String.format("%d. %s", number + 1, name));
      this.adapter.notifyDataSetChanged();
   }

   /**
    * Puts a folder row at the folder's position.
    */
   public void setFolderRow(int folderNumber, String name) {
      this.rows.put(folderNumber, name + "/");
      this.adapter.notifyDataSetChanged();
   }

   /**
    * Highlights the playing row.
    */
   public void setPlayingRow(int position) {
      this.playingPosition = position;
      this.adapter.notifyDataSetChanged();
   }

   /**
    * Scrolls the list to the row at position.
    */
   public void scrollTo(int position) {
      this.scrollPosition = position;
      scrollToRow();
   }

   /**
    * Sets the list title. The list mode (0 folders, 1 tracks) is kept by MusicPlayerFragment;
    * the rows themselves come through setFolderRow or setTrackRow.
    */
   public void setListTitle(int mode, String title) {
      this.title = title;
      if (this.titleView != null) {
         this.titleView.setText(this.title);
      }
   }

   private void scrollToRow() {
      if (this.listView != null && this.scrollPosition >= 0) {
         this.listView.setSelection(Math.max(this.rows.indexOfKey(this.scrollPosition), 0));
      }
   }
}

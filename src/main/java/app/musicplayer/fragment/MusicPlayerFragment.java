/*
 * Drives a music player screen for two sources, chosen by a main and a sub input number. Input 7
 * shows a UsbPlayFragment and sends button presses to the MusicPlayerListener as numbered media
 * commands; input 2 shows an AudioPlayFragment and drives it directly. The host pushes device
 * state through the public setters, many of which act only while input 7 is selected, and changes
 * inputs through setMainInput and setSubInput, which rebuild the input buttons and swap the
 * visible child fragment through switchPlayList. Audio and volume events come back through
 * audioListener and volumeListener. Each source's track info is cached in fields so it can be
 * redrawn after a switch, and onCreateView must run before any setter that touches views or child
 * fragments.
 */
package app.musicplayer.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.dsp.core.config.ChannelConfig;
import app.musicplayer.config.TrackFormCodes;
import app.dsp.core.util.DspUtils;
import app.dsp.core.util.Logger;
import app.musicplayer.volume.VolumeChangeListener;
import app.musicplayer.volume.VolumeController;

import com.bravevel.nakamichi_application_660a.R;
import com.bravevel.nakamichi_application_660a.music.AudioPlayService;

public class MusicPlayerFragment extends Fragment {
   private static final String TAG = "MusicPlayerFragment";

   /**
    * Six main and seven sub view ids, so ChannelConfig.inputList must have at most six entries.
    * The extra sub entry is the OFF button.
    */
   private static final int[] inputTextIds = new int[]{
           R.id.tv_input_1, R.id.tv_input_2,
           R.id.tv_input_3, R.id.tv_input_4,
           R.id.tv_input_5, R.id.tv_input_6
   };

   /**
    * The entry at index inputList.length is bound as the OFF button, so with four inputs
    * tv_input_1_1 to tv_input_1_4 are inputs, tv_input_1_5 is OFF, and the last two ids are never
    * looked up.
    */
   private static final int[] subInputTextIds = new int[]{
           R.id.tv_input_1_1, R.id.tv_input_1_2,
           R.id.tv_input_1_3, R.id.tv_input_1_4,
           R.id.tv_input_1_5, R.id.tv_input_1_6,
           R.id.tv_input_1_7
   };

   /**
    * Index i holds the button for ChannelConfig.inputList[i], so the click handler can map a view
    * back to its input number by position.
    */
   private TextView[] inputViews;
   /**
    * One longer than inputViews; the last element is the OFF button, which reports sub input 0.
    */
   private TextView[] subInputViews;
   private TextView inputCover;
   private TextView trackNowText;
   private TextView trackAllText;
   private TextView id3Text;
   private TextView folderText;
   private TextView trackFormText;
   private TextView timeMinText;
   private TextView timeSecText;
   private TextView totalMinText;
   private TextView totalSecText;
   private ProgressBar progressBar;
   private Button prevButton;
   private Button nextButton;
   private ToggleButton playPauseButton;
   private Button repeatButton;
   private ToggleButton shuffleButton;
   private LinearLayout volumeLayout;
   private TextView volumeText;
   private Button volSubButton;
   private Button volAddButton;
   private LinearLayout playerLayout;
   private VolumeController volumeController;

   /**
    * Set by setPlayerListener and cleared in onDestroy; the click, touch, USB and volume callbacks
    * call it without a null check.
    */
   private MusicPlayerListener playerListener;

   /**
    * Gates the input buttons in clickListener and picks the disconnected cover for input 7.
    */
   private boolean connected;
   /**
    * Starts true; while connected on input 7 it decides between the player and the no-media text.
    */
   private boolean hasMedia;

   /**
    * Input numbers as found in ChannelConfig.inputList; subInput 0 means the OFF button is
    * selected.
    */
   private int mainInput;
   private int subInput;
   /**
    * Last volume known here; volumeListener compares against it so an unchanged value is not
    * forwarded.
    */
   private int volume = 0;
   /**
    * Written only by setListTitle; 1 enables forwarding of folder-list clicks.
    */
   private int listMode = 0;
   /**
    * lastMinutes lets updateTrackPosition tell a new minute from a repeated zero second.
    */
   private int lastMinutes;
   private int curMinutes;
   /**
    * Last position reported as changed by updateTrackPosition.
    */
   private int lastPosition;
   private int curPosition;
   private int totalMinutes;
   private int totalSeconds;
   /**
    * Drawable ids used by touchListener for the released and held repeat button; updateRepeatIcon
    * and setUsbRepeatIcons keep them as a matching pair.
    */
   private int repeatNormalIcon;
   private int repeatPressIcon;
   /**
    * Starts at 0, so a first setTrackForm(0) counts as unchanged and leaves the form text as it
    * is.
    */
   private int trackForm;
   /**
    * Track length in seconds, also the progress bar maximum; filled by onPositionChanged for audio
    * and by setTotalSeconds for USB.
    */
   private int totalDuration;
   private int curSeconds;

   /**
    * Audio source state cached so switchPlayList can redraw it when returning from another input.
    */
   private int audioLoopMode;
   private boolean audioPlaying;
   private int audioTrackNow;
   private int audioTrackAll;
   private String audioFolder;
   private String audioId3;

   /**
    * USB state cached for switchPlayList; the setters store it only while input 7 is selected.
    */
   private int usbTrackNow;
   private int usbTrackAll;
   private String usbFolder;
   private String usbId3;
   /**
    * Last random state from the device, starting at 0, so only a real change moves the shuffle
    * toggle.
    */
   private int usbRandomState;

   /**
    * Both are created and added in initViews and only shown or hidden afterwards.
    */
   private UsbPlayFragment usbFragment;
   private AudioPlayFragment audioFragment;

   /**
    * Main input 2 makes the first switchPlayList show the audio fragment; sub input 0 selects OFF.
    */
   public MusicPlayerFragment() {
      this.mainInput = 2;
      this.subInput = 0;
      this.connected = false;
      this.hasMedia = true;
   }

   /**
    * Dispatches clicks on the input and playback buttons.
    */
   private View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         // Input buttons respond only while connected; the playback branch below runs whatever the
         // connection state.
         if (connected) {
            // Matches the clicked view by identity and reports the input number from inputList,
            // with selector 0 for main, e.g. a click on inputViews[2] reports inputList[2].
            for (int i = 0; i < ChannelConfig.inputList.length; i++) {
               if (view == inputViews[i]) {
                  playerListener.onInputSelected(0, ChannelConfig.inputList[i]);
               }
            }
            // Runs one step further than inputList to reach the OFF button, which is reported as
            // sub input 0 on selector 1.
            for (int i = 0; i < ChannelConfig.inputList.length + 1; i++) {
               if (view == subInputViews[i]) {
                  if (i == ChannelConfig.inputList.length) {
                     playerListener.onInputSelected(1, 0);
                  } else {
                     playerListener.onInputSelected(1, ChannelConfig.inputList[i]);
                  }
               }
            }
         }
         // Input 7 on either selector wins over input 2, so with main 2 and sub 7 the buttons go
         // to the listener as commands.
         if (mainInput == 7 || subInput == 7) {
            if (view == playPauseButton) {
               // The toggle has already flipped when onClick runs, so a press that checks it sends
               // 0 and one that unchecks it sends 1.
               if (playPauseButton.isChecked()) {
                  playerListener.onMediaCommand(0);
               } else {
                  playerListener.onMediaCommand(1);
               }
            } else if (view == prevButton) {
               playerListener.onMediaCommand(3);
            } else if (view == nextButton) {
               playerListener.onMediaCommand(4);
            }
         } else if (mainInput == 2 || subInput == 2) {
            if (view == playPauseButton) {
               audioFragment.togglePlayPause();
            } else if (view == prevButton) {
               audioFragment.prevTrack();
            } else if (view == nextButton) {
               audioFragment.nextTrack();
            } else if (view == shuffleButton) {
               audioFragment.toggleShuffle();
            }
         }
      }
   };

   /**
    * Handles press and release of the repeat and volume buttons.
    */
   private View.OnTouchListener touchListener = new View.OnTouchListener() {
      // Returning false leaves the event to the view's own handling, so pressed states still work.
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
         // The repeat button shows its press icon for as long as it is held. The action is sent on
         // release; a cancelled touch only restores the icon.
         if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (view == repeatButton) {
               repeatButton.setBackgroundResource(repeatPressIcon);
            } else if (view == volSubButton || view == volAddButton) {
               // Minus starts a change with argument 1 and plus with 0; stopChange on release or
               // cancel ends it.
               if (view == volSubButton) {
                  volumeController.startChange(1);
               } else if (view == volAddButton) {
                  volumeController.startChange(0);
               }
            }
         } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (view == repeatButton) {
               repeatButton.setBackgroundResource(repeatNormalIcon);
               // The repeat action fires on release: input 7 sends command 5, input 2 cycles the
               // audio fragment's repeat mode.
               if (mainInput == 7 || subInput == 7) {
                  playerListener.onMediaCommand(5);
               } else if (mainInput == 2 || subInput == 2) {
                  audioFragment.cycleRepeat();
               }
            } else if (view == volSubButton || view == volAddButton) {
               volumeController.stopChange();
            }
         } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            if (view == repeatButton) {
               repeatButton.setBackgroundResource(repeatNormalIcon);
            } else if (view == volSubButton || view == volAddButton) {
               volumeController.stopChange();
            }
         }
         return false;
      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }


   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Not attached here because the framework attaches the returned view; initViews runs first
      // so every view field is set once this returns.
      View view = inflater.inflate(R.layout.fragment_music_player, container, false);
      initViews(view);
      return view;
   }

   /**
    * Enables the main input buttons according to the sub input and selects the current main input.
    */
   private void updateInputButtons() {
      // Main buttons are disabled against the sub input: sub 1 blocks main 1, sub 3 blocks main 3,
      // and any of 2, 5, 6 or 7 blocks all four, so both selectors can never come from that group.
      // With sub input 7 the buttons for 2, 5, 6 and 7 go grey; sub 0 leaves all enabled.
      int input = this.subInput;
      // Indexed through DspUtils.toIndex, so each index it returns for the inputs named below must
      // fall within inputList's length or the write throws ArrayIndexOutOfBoundsException.
      boolean[] enabled = new boolean[ChannelConfig.inputList.length];

      // Enable all by default
      for (int i = 0; i < ChannelConfig.inputList.length; i++) {
         enabled[i] = true;
      }

      switch (input) {
         case 1:
            enabled[DspUtils.toIndex(1)] = false;
            break;
         case 3:
            enabled[DspUtils.toIndex(3)] = false;
            break;
         case 2:
         case 5:
         case 6:
         case 7:
            enabled[DspUtils.toIndex(2)] = false;
            enabled[DspUtils.toIndex(5)] = false;
            enabled[DspUtils.toIndex(6)] = false;
            enabled[DspUtils.toIndex(7)] = false;
            break;
      }

      for (int i = 0; i < ChannelConfig.inputList.length; i++) {
         inputViews[i].setEnabled(enabled[i]);
      }
      // All selections are cleared before the current main input is marked, so exactly one main
      // button ends up selected.
      for (int i = 0; i < ChannelConfig.inputList.length; i++) {
         inputViews[i].setSelected(false);
      }

      inputViews[DspUtils.toIndex(this.mainInput)].setSelected(true);
   }

   /**
    * Enables the sub input buttons according to the main input and selects the current sub input.
    */
   private void updateSubInputButtons() {
      // Mirror of updateInputButtons with the roles swapped: the main input decides which sub
      // buttons are disabled.
      int input = this.mainInput;
      boolean[] enabled = new boolean[ChannelConfig.inputList.length];

      // Enable all by default
      for (int i = 0; i < ChannelConfig.inputList.length; i++) {
         enabled[i] = true;
      }

      switch (input) {
         case 1:
            enabled[DspUtils.toIndex(1)] = false;
            break;
         case 3:
            enabled[DspUtils.toIndex(3)] = false;
            break;
         case 2:
         case 5:
         case 6:
         case 7:
            enabled[DspUtils.toIndex(2)] = false;
            enabled[DspUtils.toIndex(5)] = false;
            enabled[DspUtils.toIndex(6)] = false;
            enabled[DspUtils.toIndex(7)] = false;
            break;
      }

      // Covers only the input buttons, so OFF at the extra index is never disabled.
      for (int i = 0; i < ChannelConfig.inputList.length; i++) {
         subInputViews[i].setEnabled(enabled[i]);
      }
      // Clears the selection on OFF too, since it may be the previously selected button.
      for (int i = 0; i < ChannelConfig.inputList.length + 1; i++) {
         subInputViews[i].setSelected(false);
      }

      // Sub input 0 selects OFF; any other value selects that input's button.
      int selectedIndex = this.subInput;
      (selectedIndex == 0
         ? subInputViews[ChannelConfig.inputList.length]
         : subInputViews[DspUtils.toIndex(selectedIndex)]
      ).setSelected(true);
   }

   /**
    * Refreshes the input buttons and shows the USB or audio play fragment for the active input.
    */
   private void switchPlayList() {
      Logger.log(TAG, "switchPlayList musicPlayerInputVal: " + this.mainInput
            + " musicPlayerInputVal_1: " + this.subInput);
      updateInputButtons();
      updateSubInputButtons();
      // The show and hide calls below are only committed in the input 7 and input 2 branches.
      FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();

      // Restores the USB track numbers, ID3 and folder from the cache; play state and repeat icon
      // are not restored here and come from setUsbPlayState and setUsbRepeatMode.
      if (this.mainInput == 7 || this.subInput == 7) {
         this.trackNowText.setText(String.format("%d", this.usbTrackNow));
         this.trackAllText.setText(String.format("%d", this.usbTrackAll));

         // A null cache, as before any USB folder or ID3 has arrived, shows empty text.
         if (this.usbId3 != null) {
            this.id3Text.setText(this.usbId3);
         } else {
            this.id3Text.setText("");
         }

         if (this.usbFolder != null) {
            this.folderText.setText(this.usbFolder);
         } else {
            this.folderText.setText("");
         }

         transaction.show(this.usbFragment);
         transaction.hide(this.audioFragment);
         // commitAllowingStateLoss lets the switch happen after the activity has saved its state
         // without throwing, at the cost that the change can be lost on restore.
         transaction.commitAllowingStateLoss();
      } else if (this.mainInput == 2 || this.subInput == 2) {
         this.trackNowText.setText(String.format("%d", this.audioTrackNow));
         this.trackAllText.setText(String.format("%d", this.audioTrackAll));

         if (this.audioId3 != null) {
            this.id3Text.setText(this.audioId3);
         } else {
            this.id3Text.setText("");
         }

         if (this.audioFolder != null) {
            this.folderText.setText(this.audioFolder);
         } else {
            this.folderText.setText("");
         }

         this.playPauseButton.setChecked(this.audioPlaying);
         updateRepeatIcon(this.audioLoopMode);
         transaction.show(this.audioFragment);
         transaction.hide(this.usbFragment);
         transaction.commitAllowingStateLoss();
      }
      // When neither selector is 2 or 7 nothing is committed, the children keep their last
      // visibility, and updateTextCover hides them behind the input name.
      updateTextCover();
   }

   /**
    * Shows the player or a cover text depending on the active input and the device state.
    */
   private void updateTextCover() {
      Logger.log(TAG, "updateTextCover: " + this.mainInput);
      TextView coverView;
      String coverText;

      // Three cases: an input other than 2 or 7 shows a cover with its name, input 2 shows the
      // player with shuffle but no volume or form, input 7 depends on connection and media.
      if (this.mainInput != 7 && this.subInput != 7) {
         if (this.mainInput != 2 && this.subInput != 2) {
            this.playerLayout.setVisibility(View.INVISIBLE);
            this.inputCover.setVisibility(View.VISIBLE);
            // More than six channels picks the input_item array, otherwise input_item_1; mainInput
            // minus 1 indexes it, so main input 3 shows element 2 even when the sub input differs.
            if (ChannelConfig.channelCount > 6) {
               coverView = this.inputCover;
               coverText = this.getResources().getStringArray(R.array.input_item)[this.mainInput - 1];
            } else {
               coverView = this.inputCover;
               coverText = this.getResources().getStringArray(R.array.input_item_1)[this.mainInput - 1];
            }

            coverView.setText(coverText);
         } else {
            this.playerLayout.setVisibility(View.VISIBLE);
            this.inputCover.setVisibility(View.INVISIBLE);
            this.shuffleButton.setVisibility(View.VISIBLE);
            this.volumeLayout.setVisibility(View.GONE);
            this.trackFormText.setVisibility(View.GONE);
         }
      } else {
         // Runs on every call while input 7 is selected, including from setConnected and
         // setMediaAvailable, so the USB list, times and track texts are emptied each time until
         // the host sends them again.
         this.releaseUsbFragment();
         this.clearTrackInfo();

         // Disconnection is checked first, then media availability; only connected with media
         // shows the player.
         if (!this.connected) {
            this.playerLayout.setVisibility(View.INVISIBLE);
            this.inputCover.setVisibility(View.VISIBLE);
            coverView = this.inputCover;
            coverText = this.getResources().getString(R.string.device_disconnected);
         } else if (this.hasMedia) {
            this.playerLayout.setVisibility(View.VISIBLE);
            this.inputCover.setVisibility(View.INVISIBLE);
            coverView = this.inputCover;
            coverText = "";
         } else {
            this.playerLayout.setVisibility(View.INVISIBLE);
            this.inputCover.setVisibility(View.VISIBLE);
            coverView = this.inputCover;
            coverText = this.getResources().getString(R.string.no_media);
         }

         coverView.setText(coverText);
         // Form text and volume controls are shown for input 7 whichever cover is chosen.
         this.trackFormText.setVisibility(View.VISIBLE);
         this.volumeLayout.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Updates the repeat icon for the audio player: 2 = repeat one, anything else = repeat all.
    */
   private void updateRepeatIcon(int repeat) {
      // Sets both icon fields so the touch listener's press and release show the same repeat
      // variant, and applies the released icon at once.
      int normalRes;
      if (repeat == 2) {
         normalRes = R.drawable.btn_repeat_1_normal;
         repeatPressIcon = R.drawable.btn_repeat_1_press;
      } else {
         normalRes = R.drawable.btn_repeat_all_normal;
         repeatPressIcon = R.drawable.btn_repeat_all_press;
      }
      repeatNormalIcon = normalRes;
      repeatButton.setBackgroundResource(repeatNormalIcon);
   }

   /**
    * Resets all track information TextViews and progress bar to empty defaults.
    */
   private void clearTrackInfo() {
      // Only the texts and bar are reset; curPosition and totalDuration keep their values, so
      // getPosition and getDuration return the old numbers until the next update.
      this.trackNowText.setText("");
      this.trackAllText.setText("");
      this.folderText.setText("");
      this.id3Text.setText("");
      this.timeMinText.setText("00:");
      this.timeSecText.setText("00");
      this.totalMinText.setText("00:");
      this.totalSecText.setText("00");
      this.progressBar.setProgress(0);
      // Also empties the USB list's status text.
      this.usbFragment.setStatusText("");
   }

   /**
    * Resets the USB play fragment.
    */
   private void releaseUsbFragment() {
      // Empties the USB list and drops its playing-row highlight.
      this.usbFragment.clearRows();
      this.usbFragment.clearPlayingRow();
   }

   /**
    * Binds the views, creates the USB and audio play fragments and sets up the listeners.
    */
   private void initViews(View view) {
      // New child fragments are created on every onCreateView, with their listeners wired before
      // they are added.
      usbFragment = new UsbPlayFragment();
      usbFragment.setPlaybackCallback(this.usbListener);
      audioFragment = new AudioPlayFragment();
      audioFragment.setAudioPlayerListener(this.audioListener);
      FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
      transaction.add(R.id.layout_usb_play, usbFragment);
      transaction.add(R.id.layout_audio_play, audioFragment);
      // commit is asynchronous, but transactions run in commit order, so the show and hide queued
      // by switchPlayList below apply after these adds.
      transaction.commit();

      // Labels come from a string array indexed by input number minus 1, e.g. inputList[i] of 4
      // shows element 3.
      inputViews = new TextView[ChannelConfig.inputList.length];
      for (int i = 0; i < ChannelConfig.inputList.length; i++) {
         inputViews[i] = view.findViewById(inputTextIds[i]);
         if (ChannelConfig.channelCount > 6) {
            inputViews[i].setText(this.getResources().getStringArray(R.array.input_item)[ChannelConfig.inputList[i] - 1]);
         } else {
            inputViews[i].setText(this.getResources().getStringArray(R.array.input_item_1)[ChannelConfig.inputList[i] - 1]);
         }
         inputViews[i].setOnClickListener(this.clickListener);
      }

      subInputViews = new TextView[ChannelConfig.inputList.length + 1];
      for (int i = 0; i < ChannelConfig.inputList.length + 1; i++) {
         subInputViews[i] = view.findViewById(subInputTextIds[i]);
         if (i == ChannelConfig.inputList.length) {
            // The OFF label is a literal rather than a string resource.
            subInputViews[i].setText("OFF");
         } else {
            if (ChannelConfig.channelCount > 6) {
               subInputViews[i].setText(this.getResources().getStringArray(R.array.input_item)[ChannelConfig.inputList[i] - 1]);
            } else {
               subInputViews[i].setText(this.getResources().getStringArray(R.array.input_item_1)[ChannelConfig.inputList[i] - 1]);
            }
         }
         subInputViews[i].setOnClickListener(this.clickListener);
      }

      this.trackNowText = view.findViewById(R.id.tv_track_now);
      this.trackAllText = view.findViewById(R.id.tv_track_all);
      this.id3Text = view.findViewById(R.id.tv_id3);
      this.folderText = view.findViewById(R.id.tv_folder);
      this.trackFormText = view.findViewById(R.id.tv_track_form);
      this.timeMinText = view.findViewById(R.id.tv_time_min);
      this.timeSecText = view.findViewById(R.id.tv_time_sec);
      this.totalMinText = view.findViewById(R.id.tv_time_total_min);
      this.totalSecText = view.findViewById(R.id.tv_time_total_sec);
      this.progressBar = view.findViewById(R.id.music_progressbar);

      prevButton = view.findViewById(R.id.btn_prev);
      prevButton.setOnClickListener(this.clickListener);
      nextButton = view.findViewById(R.id.btn_next);
      nextButton.setOnClickListener(this.clickListener);
      playPauseButton = view.findViewById(R.id.btn_play_pause);
      playPauseButton.setOnClickListener(this.clickListener);
      repeatButton = view.findViewById(R.id.btn_repeat);
      repeatButton.setOnTouchListener(this.touchListener);
      shuffleButton = view.findViewById(R.id.btn_shuffle);
      shuffleButton.setOnClickListener(this.clickListener);

      // Repeat-all icons are the default until updateRepeatIcon or setUsbRepeatIcons picks another
      // pair.
      repeatNormalIcon = R.drawable.btn_repeat_all_normal;
      repeatPressIcon = R.drawable.btn_repeat_all_press;
      repeatButton.setBackgroundResource(R.drawable.btn_repeat_all_normal);

      volumeLayout = view.findViewById(R.id.layout_vol);
      volumeText = view.findViewById(R.id.tv_music_vol);
      // Shows the label followed directly by the current volume, which is 0 at this point;
      // setVolume later rewrites it.
      volumeText.setText(this.getResources().getString(R.string.music_vol) + String.format("%d", this.volume));
      volSubButton = view.findViewById(R.id.btn_vol_sub);
      volSubButton.setOnTouchListener(this.touchListener);
      volAddButton = view.findViewById(R.id.btn_vol_add);
      volAddButton.setOnTouchListener(this.touchListener);
      volumeController = new VolumeController(0, 50);
      // Volume changes started by the touch listener come back through volumeListener.
      volumeController.setVolumeChangeListener(this.volumeListener);
      this.inputCover = view.findViewById(R.id.tv_input_cover);
      this.playerLayout = view.findViewById(R.id.layout_musicplayer_all);
      // Called last because it touches every view bound above and both child fragments; any
      // earlier call would find null fields.
      switchPlayList();
   }

   /**
    * Picks the repeat icons for a USB repeat mode: 0 = repeat all, 8 = repeat one; other values are ignored.
    */
   private void setUsbRepeatIcons(int mode) {
      // Only sets the icon fields; setUsbRepeatMode applies the background. Any mode other than 0
      // or 8 returns early and keeps the previous pair, e.g. mode 4 leaves whatever was set last.
      int pressRes;
      if (mode == 0) {
         repeatNormalIcon = R.drawable.btn_repeat_all_normal;
         pressRes = R.drawable.btn_repeat_all_press;
      } else if (mode == 8) {
         repeatNormalIcon = R.drawable.btn_repeat_1_normal;
         pressRes = R.drawable.btn_repeat_1_press;
      } else {
         return;
      }
      repeatPressIcon = pressRes;
   }

   @Override
   public void onDestroy() {
      // Callbacks arriving after destruction have no listener left to reach.
      this.playerListener = null;
      super.onDestroy();
   }


   /** Forwards USB play fragment events to the player listener.
    */
   PlaybackCallback usbListener = new PlaybackCallback() {

      // Each callback is passed straight to playerListener with the same arguments.
      @Override
      public void onPlayListItemSelected(int position) {
         playerListener.onPlayListItemSelected(position);
      }

      @Override
      public void onRefreshClick() {
         playerListener.onRefreshClick();
      }

      @Override
      public void onPlayListItemTouch(int position) {
         playerListener.onPlayListItemTouch(position);
      }

      @Override
      public void onFolderListClick() {
         // The folder-list click is only forwarded while the list shows tracks (mode 1).
         if (listMode == 1) {
            playerListener.onFolderListClick();
         }
      }

   };

   /**
    * Receives events from the audio fragment; all but onPlayingChanged and onMetaChanged store and
    * show their data only while input 2 is on either selector.
    */
   AudioPlayerListener audioListener = new AudioPlayerListener() {

      @Override
      public void onPlayingChanged(boolean isPlaying) {
         // Unlike the other callbacks this caches and applies the play state whatever the selected
         // input.
         audioPlaying = isPlaying;
         playPauseButton.setChecked(audioPlaying);
      }

      @Override
      public void onShuffleChanged(boolean shuffle) {
         // Shuffle is not cached, so switchPlayList does not restore it when returning to input 2.
         if (mainInput == 2 || subInput == 2) {
            shuffleButton.setChecked(shuffle);
         }
      }

      @Override
      public void onLoopChanged(int loopMode) {
         // Cached so switchPlayList can redraw the right repeat icon after a switch.
         if (mainInput == 2 || subInput == 2) {
            Logger.log(TAG, "onAudioPlayLoopChange: " + loopMode);
            audioLoopMode = loopMode;
            updateRepeatIcon(audioLoopMode);
         }
      }

      @Override
      public void onTrackNumbersChanged(int currentTrack, int totalTracks) {
         if (mainInput == 2 || subInput == 2) {
            audioTrackNow = currentTrack;
            audioTrackAll = totalTracks;
            trackNowText.setText(String.format("%d", audioTrackNow));
            trackAllText.setText(String.format("%d", audioTrackAll));
         }
      }

      @Override
      public void onPositionChanged(int currentSeconds, int totalSeconds) {
         if (mainInput == 2 || subInput == 2) {
            // Splits seconds into two-digit parts: 185 seconds shows 03: and 05.
            curMinutes = currentSeconds / 60;
            curSeconds = currentSeconds % 60;
            timeMinText.setText(String.format("%02d:", curMinutes));
            timeSecText.setText(String.format("%02d", curSeconds));
            // Qualified because the parameter totalSeconds hides the field of the same name.
            MusicPlayerFragment.this.totalMinutes = totalSeconds / 60;
            MusicPlayerFragment.this.totalSeconds = totalSeconds % 60;
            totalMinText.setText(String.format("%02d:", totalMinutes));
            totalSecText.setText(String.format("%02d", MusicPlayerFragment.this.totalSeconds));
            totalDuration = totalSeconds;
            curPosition = currentSeconds;
            // The bar is only moved when the position lies within the duration; with 200 of 185
            // seconds the texts change but the bar does not.
            if (curPosition <= totalDuration) {
               progressBar.setMax(totalDuration);
               progressBar.setProgress(curPosition);
            }
         }
      }

      @Override
      public void onMetaChanged(int sampleRate, int frameRate, int bitRate) {
      }

      @Override
      public void onFolder(String folder) {
         if (mainInput == 2 || subInput == 2) {
            audioFolder = folder;
            folderText.setText(audioFolder);
         }
      }

      @Override
      public void onId3(String id3) {
         if (mainInput == 2 || subInput == 2) {
            audioId3 = id3;
            id3Text.setText(audioId3);
         }
      }

   };

   /** Forwards volume changes to the player listener.
    */
   VolumeChangeListener volumeListener = new VolumeChangeListener() {

      @Override
      public void onVolumeChanged(int volume) {
         // Forwards only real changes; because setVolume stores the value first, a value echoed
         // back by the controller is not sent again. The volume text is not updated here.
         if (volume != MusicPlayerFragment.this.volume) {
            MusicPlayerFragment.this.volume = volume;
            playerListener.onVolumeChange(MusicPlayerFragment.this.volume);
         }
      }

   };

   public void refresh() {
   }

   /**
    * Applies a USB repeat mode to the repeat button.
    */
   public void setUsbRepeatMode(int mode) {
      // Applies the icon immediately; an ignored mode still reapplies the current released icon.
      if (this.mainInput == 7 || this.subInput == 7) {
         this.setUsbRepeatIcons(mode);
         this.repeatButton.setBackgroundResource(this.repeatNormalIcon);
      }
   }

   /**
    * Updates the play/pause button for a USB play state: 2 = playing, 3 = paused.
    */
   public void setUsbPlayState(int state) {
      // States other than 2 and 3 leave the toggle as it is.
      if (this.mainInput == 7 || this.subInput == 7) {
         if (state == 2) {
            this.playPauseButton.setChecked(true);
         } else if (state == 3) {
            this.playPauseButton.setChecked(false);
         }
      }
   }

   /**
    * Sets the elapsed minute counter for the current track.
    */
   public void setTrackMinutes(int minute) {
      // Only stores and shows minutes; the position is recomputed in updateTrackPosition, so the
      // minute should arrive before the second it goes with.
      if (this.mainInput == 7 || this.subInput == 7) {
         this.curMinutes = minute;
         this.timeMinText.setText(String.format("%02d:", this.curMinutes));
      }
   }

   /**
    * Updates the elapsed seconds and progress bar position; returns true when the position changed.
    */
   public boolean updateTrackPosition(int second) {
      // If the minute changed since the last call it is recorded and the update proceeds even with
      // second 0; otherwise second 0 returns false at once. At 1:59 to 2:00, setTrackMinutes(2)
      // then updateTrackPosition(0) draws position 120 and returns true; a repeated (2, 0) returns
      // false early.
      if (this.mainInput == 7 || this.subInput == 7) {
         if (this.curMinutes != this.lastMinutes) {
            this.lastMinutes = this.curMinutes;
         } else if (second == 0) {
            return false;
         }

         this.curSeconds = second;
         this.timeSecText.setText(String.format("%02d", this.curSeconds));
         this.curPosition = this.curMinutes * 60 + this.curSeconds;
         // Positions past totalDuration update the seconds text but not the bar.
         if (this.curPosition <= this.totalDuration) {
            this.progressBar.setProgress(this.curPosition);
         }

         // True only when the position differs from the last one reported as changed.
         if (this.curPosition != this.lastPosition) {
            this.lastPosition = this.curPosition;
            return true;
         }
      }

      return false;
   }

   /**
    * Sets the total minutes display for the current track.
    */
   public void setTotalMinutes(int minute) {
      // Must come before setTotalSeconds, which builds the duration from the stored minutes: 3
      // then 25 gives 205 seconds.
      if (this.mainInput == 7 || this.subInput == 7) {
         this.totalMinutes = minute;
         this.totalMinText.setText(String.format("%02d:", this.totalMinutes));
      }
   }

   /**
    * Sets the total seconds display and updates the progress bar maximum.
    */
   public void setTotalSeconds(int second) {
      if (this.mainInput == 7 || this.subInput == 7) {
         this.totalSeconds = second;
         this.totalSecText.setText(String.format("%02d", this.totalSeconds));
         this.totalDuration = this.totalMinutes * 60 + this.totalSeconds;
         // The bar maximum is set here for input 7; updateTrackPosition only sets progress.
         this.progressBar.setMax(this.totalDuration);
      }
   }

   /**
    * Updates the track numbers (current and total).
    */
   public void setTrackNumbers(int currentTrack, int totalTracks) {
      if (this.mainInput == 7 || this.subInput == 7) {
         this.usbTrackNow = currentTrack;
         this.usbTrackAll = totalTracks;
         this.trackNowText.setText(String.format("%d", this.usbTrackNow));
         this.trackAllText.setText(String.format("%d", this.usbTrackAll));
      }
   }

   /**
    * Updates the track format indicator.
    */
   public void setTrackForm(int form) {
      if (this.mainInput == 7 || this.subInput == 7) {
         // Redraws only when the code changes; track_form labels and TrackFormCodes.codes are
         // matched by index, so codes needs at least as many entries as the label array.
         if (form != this.trackForm) {
            this.trackForm = form;

            for (int i = 0; i < this.getResources().getStringArray(R.array.track_form).length; i++) {
               if (this.trackForm == TrackFormCodes.codes[i]) {
                  this.trackFormText.setText(this.getResources().getStringArray(R.array.track_form)[i]);
                  return;
               }
            }

            // A code with no matching entry empties the form text.
            this.trackFormText.setText("");
         }
      }
   }

   /**
    * Sets the USB list's status text: the track numbers or the loading progress.
    */
   public void setTrackNumberText(String text) {
      // Not limited to input 7; the text goes straight to the USB fragment.
      this.usbFragment.setStatusText(text);
   }

   /**
    * Sets whether the music player has valid media to play.
    */
   public void setMediaAvailable(boolean available) {
      // Redraws only on a real change, which avoids clearing the USB list on repeated reports.
      if (this.hasMedia != available) {
         this.hasMedia = available;
         this.updateTextCover();
      }
   }

   /**
    * Empties the USB list and its status text.
    */
   public void clearList() {
      this.usbFragment.clearRows();
      this.usbFragment.setStatusText("");
   }

   /**
    * Clears the USB list's playing-row highlight.
    */
   public void clearPlayingItem() {
      this.usbFragment.clearPlayingRow();
   }

   /**
    * Returns the current playback position in seconds.
    */
   public int getPosition() {
      // Seconds from whichever source updated it last: onPositionChanged for audio or
      // updateTrackPosition for USB.
      return this.curPosition;
   }

   /**
    * Returns whether the shuffle toggle button is checked.
    */
   public boolean isShuffleOn() {
      // Reads the toggle itself, so it reflects both user clicks and setRandomState.
      return this.shuffleButton.isChecked();
   }

   /**
    * Returns the USB list's mode: 0 folders, 1 tracks.
    */
   public int getListMode() {
      return this.listMode;
   }

   /**
    * Returns the total track duration in seconds.
    */
   public int getDuration() {
      // Like getPosition, holds the value from whichever source set it last.
      return this.totalDuration;
   }

   /**
    * Puts a track row in the USB list at position; number counts from 0.
    */
   public void setTrackItem(int position, int number, String title) {
      // Forwarded without any input check.
      this.usbFragment.setTrackRow(position, number, title);
   }

   /**
    * Puts a folder row in the USB list at the folder's number.
    */
   public void setFolderItem(int folderNumber, String folderName) {
      this.usbFragment.setFolderRow(folderNumber, folderName);
   }

   /**
    * Highlights the USB list's playing row.
    */
   public void setPlayingItem(int position) {
      this.usbFragment.setPlayingRow(position);
   }

   /**
    * Commands the audio fragment to start playback.
    */
   public void startAudioPlayback() {
      // Forwarded without any input check; audioFragment exists only after onCreateView.
      this.audioFragment.startPlayback();
   }

   /**
    * Commands the audio fragment to pause playback.
    */
   public void pauseAudioPlayback() {
      this.audioFragment.pausePlayback();
   }

   /**
    * Loads the phone's music through the audio fragment.
    */
   public void loadLocalMusic() {
      this.audioFragment.loadLocalMusic();
   }

   /**
    * Passes the AudioPlayService to the audio fragment.
    */
   public void bindAudioService(AudioPlayService service) {
      // The service goes to the audio fragment as given.
      this.audioFragment.setAudioService(service);
   }

   /**
    * Updates display when a device connects or disconnects.
    */
   public void setConnected(boolean isConnected) {
      // Redraws even when the state is unchanged, so with input 7 every call clears the USB list
      // and track info.
      this.connected = isConnected;
      this.updateTextCover();
   }

   /**
    * Stores the current folder name and updates the display when USB is active.
    */
   public void setUsbFolder(String folder) {
      // While input 7 is not selected the folder is dropped, not cached, so switchPlayList shows
      // the last value stored while USB was active.
      if (this.mainInput == 7 || this.subInput == 7) {
         this.usbFolder = folder;
         this.folderText.setText(this.usbFolder);
      }
   }

   /**
    * Stores the current USB ID3 tag and updates the display when USB is active.
    */
   public void setUsbId3(String id3) {
      if (this.mainInput == 7 || this.subInput == 7) {
         this.usbId3 = id3;
         this.id3Text.setText(this.usbId3);
      }
   }

   /**
    * Sets the main input selection and switches to the appropriate source fragment if changed.
    */
   public void setMainInput(int inputChannel) {
      // Rebuilds buttons and swaps fragments only when the value changes.
      if (inputChannel != this.mainInput) {
         this.mainInput = inputChannel;
         this.switchPlayList();
      }
   }

   /**
    * Sets the sub-input selection and switches to the appropriate source fragment if changed.
    */
   public void setSubInput(int inputChannel) {
      if (inputChannel != this.subInput) {
         this.subInput = inputChannel;
         this.switchPlayList();
      }
   }

   /**
    * Stores the active listener for volume, input and playback callbacks.
    */
   public void setPlayerListener(MusicPlayerListener listener) {
      // Must be set before the user touches any button, since the handlers call it unguarded.
      this.playerListener = listener;
   }

   /**
    * Sets the volume and updates the volume text.
    */
   public void setVolume(int vol) {
      // Stores the value before passing it to the controller, so volumeListener sees no change if
      // the controller reports it back.
      this.volume = vol;
      this.volumeController.setVolume(this.volume);
      this.volumeText.setText(String.format("%s %d", this.getResources().getString(R.string.music_vol), this.volume));
   }

   /**
    * Shows a change of the device's random play on the shuffle toggle while USB is active; the
    * device repeats its state every second, which must not undo the user's own toggle.
    */
   public void setRandomState(int state) {
      if ((this.mainInput == 7 || this.subInput == 7) && state != this.usbRandomState) {
         this.usbRandomState = state;
         this.shuffleButton.setChecked(state != 0);
      }
   }

   /**
    * No view shows the device's scan mode.
    */
   public void setScanState(int state) {
   }

   /**
    * Scrolls the USB list to the row at position.
    */
   public void scrollToItem(int position) {
      // Forwarded to the USB fragment without any input check.
      this.usbFragment.scrollTo(position);
   }
   /**
    * Sets the USB list's mode (0 folders, 1 tracks) and its title.
    */
   public void setListTitle(int mode, String title) {
      // The stored mode decides whether folder-list clicks are forwarded.
      this.listMode = mode;
      this.usbFragment.setListTitle(mode, title);
   }
}

package app.musicplayer.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravevel.nakamichi_application_660a.music.AudioPlayService;

/**
 * Drives AudioPlayService (the phone's own music, input 2) and reports the service's state to the
 * AudioPlayerListener. It has no view: MusicPlayerFragment shows the state.
 */
public class AudioPlayFragment extends Fragment {
   private AudioPlayService audioService;
   private AudioPlayerListener playerListener;
   // loadLocalMusic may come before the service is bound; the load then waits for it.
   private boolean loadPending;

   private AudioPlayService.Callback serviceCallback = new AudioPlayService.Callback() {
      @Override
      public void onStateChanged() {
         report();
      }

      @Override
      public void onProgress() {
         playerListener.onPositionChanged(audioService.getPosition(), audioService.getDuration());
      }
   };

   /**
    * An empty view: the platform's show/hide transition needs one.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return new View(inflater.getContext());
   }

   @Override
   public void onDestroy() {
      if (this.audioService != null) {
         this.audioService.setCallback(null);
      }
      super.onDestroy();
   }

   /**
    * Registers with the service; the phone's music is loaded now when loadLocalMusic came first.
    */
   public void setAudioService(AudioPlayService service) {
      this.audioService = service;
      this.audioService.setCallback(this.serviceCallback);
      if (this.loadPending) {
         this.loadPending = false;
         this.audioService.loadMusic();
      } else {
         report();
      }
   }

   public void setAudioPlayerListener(AudioPlayerListener listener) {
      this.playerListener = listener;
   }

   public void togglePlayPause() {
      if (this.audioService != null) {
         if (this.audioService.isPlaying()) {
            this.audioService.pause();
         } else {
            this.audioService.play();
         }
      }
   }

   public void prevTrack() {
      if (this.audioService != null) {
         this.audioService.prev();
      }
   }

   public void nextTrack() {
      if (this.audioService != null) {
         this.audioService.next();
      }
   }

   public void toggleShuffle() {
      if (this.audioService != null) {
         this.audioService.toggleShuffle();
      }
   }

   /**
    * Repeat all <-> repeat one.
    */
   public void cycleRepeat() {
      if (this.audioService != null) {
         this.audioService.cycleLoopMode();
      }
   }

   /**
    * Plays once the phone's Bluetooth audio reaches the amplifier.
    */
   public void startPlayback() {
      if (this.audioService != null) {
         this.audioService.play();
      }
   }

   public void pausePlayback() {
      if (this.audioService != null) {
         this.audioService.pause();
      }
   }

   /**
    * Loads the phone's music once storage may be read.
    */
   public void loadLocalMusic() {
      if (this.audioService != null) {
         this.audioService.loadMusic();
      } else {
         this.loadPending = true;
      }
   }

   private void report() {
      playerListener.onPlayingChanged(audioService.isPlaying());
      playerListener.onShuffleChanged(audioService.isShuffle());
      playerListener.onLoopChanged(audioService.getLoopMode());
      playerListener.onTrackNumbersChanged(audioService.getTrackNumber(), audioService.getTrackCount());
      playerListener.onFolder(audioService.getFolder());
      playerListener.onId3(audioService.getTitle());
      playerListener.onPositionChanged(audioService.getPosition(), audioService.getDuration());
   }
}

package com.bravevel.nakamichi_application_660a.music;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import app.dsp.core.util.Logger;

/**
 * Plays the phone's own audio files from its public Music folder with MediaPlayer. Tracks are
 * sorted by folder, then by name; a track's folder is the name of the directory it lies in.
 * Loop modes: 1 repeat all (the start), 2 repeat one.
 */
public class AudioPlayService extends Service {
    private static final String TAG = "AudioPlayService";
    private static final String[] EXTENSIONS = {".mp3", ".wma", ".aac", ".flac", ".wav", ".m4a", ".ogg"};

    /**
     * Hears every change of the player's state, and the position once a second while playing.
     */
    public interface Callback {
        void onStateChanged();

        void onProgress();
    }

    public class AudioPlayBinder extends Binder {
        public AudioPlayService getService() {
            return AudioPlayService.this;
        }
    }

    private final IBinder binder = new AudioPlayBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private final List<File> tracks = new ArrayList<File>();
    private MediaPlayer player;
    private Callback callback;
    private int current = -1;
    private boolean prepared;
    private boolean playing;
    private boolean shuffle;
    private int loopMode = 1;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (callback != null) {
                callback.onProgress();
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackEnd();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(ticker);
        player.release();
        super.onDestroy();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Reads the Music folder again and opens its first track without playing it.
     */
    public void loadMusic() {
        halt();
        player.reset();
        prepared = false;
        current = -1;
        tracks.clear();
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
        Collections.sort(tracks, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int c = a.getParent().compareTo(b.getParent());
                return c != 0 ? c : a.getName().compareToIgnoreCase(b.getName());
            }
        });
        Logger.log(TAG, "loadMusic: " + tracks.size() + " tracks");
        if (!tracks.isEmpty()) {
            open(0);
        }
        notifyState();
    }

    public void play() {
        if (current >= 0 && !playing) {
            if (!prepared) {
                open(current);
            }
            start();
        }
        notifyState();
    }

    public void pause() {
        halt();
        notifyState();
    }

    /**
     * The next track, a random one while shuffle is on; the list wraps.
     */
    public void next() {
        if (!tracks.isEmpty()) {
            change(shuffle ? randomIndex() : (current + 1) % tracks.size());
        }
    }

    public void prev() {
        if (!tracks.isEmpty()) {
            change((current + tracks.size() - 1) % tracks.size());
        }
    }

    public void toggleShuffle() {
        shuffle = !shuffle;
        notifyState();
    }

    /**
     * Repeat all <-> repeat one.
     */
    public void cycleLoopMode() {
        loopMode = loopMode == 1 ? 2 : 1;
        notifyState();
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public int getLoopMode() {
        return loopMode;
    }

    /**
     * From 1; 0 while nothing is loaded.
     */
    public int getTrackNumber() {
        return current + 1;
    }

    public int getTrackCount() {
        return tracks.size();
    }

    /**
     * Seconds played of the current track.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() / 1000 : 0;
    }

    /**
     * Length of the current track in seconds.
     */
    public int getDuration() {
        return prepared ? player.getDuration() / 1000 : 0;
    }

    public String getFolder() {
        return current >= 0 ? tracks.get(current).getParentFile().getName() : "";
    }

    /**
     * The file name without its extension.
     */
    public String getTitle() {
        if (current < 0) {
            return "";
        }
        String name = tracks.get(current).getName();
        return name.substring(0, name.lastIndexOf('.'));
    }

    private void collect(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file);
            } else {
                String name = file.getName().toLowerCase();
                for (String ext : EXTENSIONS) {
                    if (name.endsWith(ext)) {
                        tracks.add(file);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Makes index the current track and prepares it; a file that cannot be opened stays current
     * but unprepared, so it does not play.
     */
    private void open(int index) {
        current = index;
        prepared = false;
        player.reset();
        try {
            player.setDataSource(tracks.get(index).getPath());
            player.prepare();
            prepared = true;
        } catch (IOException | IllegalArgumentException e) {
            Logger.log(TAG, "open " + tracks.get(index) + ": " + e);
        }
    }

    private void start() {
        if (prepared) {
            player.start();
        }
        playing = prepared;
        handler.removeCallbacks(ticker);
        if (playing) {
            handler.postDelayed(ticker, 1000);
        }
    }

    private void halt() {
        if (playing) {
            player.pause();
        }
        playing = false;
        handler.removeCallbacks(ticker);
    }

    /**
     * Moves to index, playing on if it was playing.
     */
    private void change(int index) {
        boolean wasPlaying = playing;
        halt();
        open(index);
        if (wasPlaying) {
            start();
        }
        notifyState();
    }

    private int randomIndex() {
        if (tracks.size() < 2) {
            return 0;
        }
        int i = random.nextInt(tracks.size() - 1);
        return i >= current ? i + 1 : i;
    }

    /**
     * Repeat one plays the track again, shuffle picks a random one, otherwise the next; after the
     * last track repeat all goes back to the first.
     */
    private void onTrackEnd() {
        int next;
        if (loopMode == 2) {
            next = current;
        } else if (shuffle) {
            next = randomIndex();
        } else {
            next = (current + 1) % tracks.size();
        }
        // The player has stopped by itself: no pause is needed before the next open.
        playing = false;
        handler.removeCallbacks(ticker);
        open(next);
        start();
        notifyState();
    }

    private void notifyState() {
        if (callback != null) {
            callback.onStateChanged();
        }
    }
}

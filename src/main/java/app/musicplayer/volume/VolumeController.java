package app.musicplayer.volume;

import android.os.Handler;
import android.os.Looper;

/**
 * Steps a volume between min and max while a button is held: one step at once, then one every
 * 150 ms on the main looper until stopChange. Direction 0 is up, 1 is down.
 */
public class VolumeController {

    private static final long REPEAT_DELAY = 150L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int min;
    private final int max;
    private int volume;
    private int direction;
    private VolumeChangeListener listener;

    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            step();
            handler.postDelayed(this, REPEAT_DELAY);
        }
    };

    public VolumeController(int min, int max) {
        this.min = min;
        this.max = max;
        this.volume = min;
    }

    public void setVolumeChangeListener(VolumeChangeListener listener) {
        this.listener = listener;
    }

    public void startChange(int direction) {
        this.direction = direction;
        handler.removeCallbacks(repeat);
        repeat.run();
    }

    public void stopChange() {
        handler.removeCallbacks(repeat);
    }

    /** Sets the volume the next step starts from; nothing is reported. */
    public void setVolume(int volume) {
        this.volume = volume;
    }

    private void step() {
        int next = volume + (direction == 0 ? 1 : -1);
        // A step that would leave min..max is not taken: the volume stays and nothing is reported.
        if (next >= min && next <= max) {
            volume = next;
            listener.onVolumeChanged(volume);
        }
    }
}

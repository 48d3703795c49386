package app.router;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.musicplayer.volume.VolumeChangeListener;
import app.musicplayer.volume.VolumeController;
import com.bravevel.nakamichi_application_660a.R;

/**
 * A - button, the value and a + button. Holding a button keeps stepping the value through a
 * VolumeController between min and max; each step goes to the listener.
 */
public class VolumeSliderFragment extends Fragment {

    private final VolumeController controller;
    private VolumeChangeListener listener;
    private View downButton;
    private View upButton;
    private TextView valueText;
    private int volume;

    /** min and max are passed only through this constructor, as OutputChannelFragment does. */
    @SuppressLint("ValidFragment")
    public VolumeSliderFragment(int min, int max) {
        controller = new VolumeController(min, max);
        controller.setVolumeChangeListener(controllerListener);
        volume = min;
    }

    public void setOnVolumeChangeListener(VolumeChangeListener listener) {
        this.listener = listener;
    }

    /** Shows the value and moves the controller to it, without reporting. */
    public void setVolume(int volume) {
        this.volume = volume;
        controller.setVolume(volume);
        if (valueText != null) {
            valueText.setText(String.format("%d", volume));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_volume_slider, container, false);
        downButton = v.findViewById(R.id.btn_slider_down);
        upButton = v.findViewById(R.id.btn_slider_up);
        valueText = v.findViewById(R.id.tv_slider_value);
        downButton.setOnTouchListener(touchListener);
        upButton.setOnTouchListener(touchListener);
        // setVolume may have come before the view existed.
        setVolume(volume);
        return v;
    }

    @Override
    public void onDestroy() {
        // A button still held would otherwise keep stepping.
        controller.stopChange();
        super.onDestroy();
    }

    private VolumeChangeListener controllerListener = new VolumeChangeListener() {
        @Override
        public void onVolumeChanged(int volume) {
            VolumeSliderFragment.this.volume = volume;
            valueText.setText(String.format("%d", volume));
            listener.onVolumeChanged(volume);
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                controller.startChange(view == downButton ? 1 : 0);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                controller.stopChange();
            }
            // Returning false lets the button show its pressed state as well.
            return false;
        }
    };
}

/*
 * Controls one output channel strip: a label, mute and phase toggles, a router text and a 0–60
 * gain. User actions go to the OutputChannelListener tagged with this fragment's channel number.
 * The set* methods push device state back into the views without reporting it to the listener.
 * Views and the child volume fragment are created in onCreateView, so the setters work only after
 * that, and callbacks need setListener first.
 */
package app.router;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.musicplayer.volume.VolumeChangeListener;
import com.bravevel.nakamichi_application_660a.R;

public class OutputChannelFragment extends Fragment {

	/**
	 * Index into R.array.track_title and the number passed back with every listener call; fixed at
	 * construction.
	 */
	private int channel;


	private LinearLayout channelLayout;
	private TextView channelLabel;
	private TextView gainText;
	private TextView routerText;
	private ToggleButton muteToggle;
	private ToggleButton phaseToggle;

	private VolumeSliderFragment volumeFragment;
	private SeekBar volumeSeekBar;
	private OutputChannelListener listener;
	/**
	 * Last index shown by setRouter, after range checking.
	 */
	private int routerIndex;

	@SuppressLint("ValidFragment")
	public OutputChannelFragment(int channel) {
		this.channel = channel;
	}

	private void bindViews(View v) {
		channelLayout = v.findViewById(R.id.layout_output_ch);

		channelLabel = v.findViewById(R.id.tv_output_ch_label);
		channelLabel.setText(getResources().getStringArray(R.array.track_title)[channel]);

		gainText = v.findViewById(R.id.tv_gain);
		gainText.setOnClickListener(clickListener);

		routerText = v.findViewById(R.id.tv_router);
		routerText.setOnClickListener(clickListener);

		muteToggle = v.findViewById(R.id.btn_spk_mute);
		muteToggle.setOnClickListener(clickListener);

		phaseToggle = v.findViewById(R.id.btn_phase);
		phaseToggle.setOnClickListener(clickListener);

		// Gain can be changed from this child slider or from volumeSeekBar; both use 60 as the
		// maximum and report through the same listener call.
		volumeFragment = new VolumeSliderFragment(3, 60);
		volumeFragment.setOnVolumeChangeListener(volumeListener);
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.add(R.id.layout_vol_output, volumeFragment);
		transaction.commit();

		volumeSeekBar = v.findViewById(R.id.seekbar_vol);
		volumeSeekBar.setMax(60);
		volumeSeekBar.setOnSeekBarChangeListener(seekListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A ToggleButton has already flipped its checked state when the click arrives, so
			// isChecked gives the new value.
			if (v == muteToggle) {
				listener.onMuteChanged(channel, muteToggle.isChecked());
			} else if (v == phaseToggle) {
				listener.onPhaseChanged(channel, phaseToggle.isChecked());
			} else if (v == routerText) {
				listener.onRouterClicked(channel);
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// setProgress from setVolume reports fromUser false, so it does not echo back to the
			// listener.
			if (fromUser) {
				listener.onVolumeChanged(channel, progress);
				gainText.setText(String.format("%d", progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	};

	VolumeChangeListener volumeListener = new VolumeChangeListener() {
		@Override
		public void onVolumeChanged(int volume) {
			listener.onVolumeChanged(channel, volume);
			gainText.setText(String.format("%d", volume));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_output_ch, container, false);
		bindViews(v);
		return v;
	}

	@Override
	public void onDestroy() {
		listener = null;
		super.onDestroy();
	}

	/**
	 * Syncs both gain controls and the text to a value from the device.
	 */
	public void setVolume(int volume) {
		volumeFragment.setVolume(volume);
		volumeSeekBar.setProgress(volume);
		gainText.setText(String.format("%d", volume));
	}

	public void setMuted(boolean mute) {
		muteToggle.setChecked(mute);
	}

	public void setListener(OutputChannelListener listener) {
		this.listener = listener;
	}

	public void setSelected(boolean selected) {
		channelLayout.setSelected(selected);
	}

	public void setPhase(boolean phase) {
		phaseToggle.setChecked(phase);
	}

	/**
	 * Indices at or past the length of R.array.ch_router_item fall back to entry 0; with four
	 * items, 5 shows the first item.
	 */
	public void setRouter(int idx) {
		if (idx >= getResources().getTextArray(R.array.ch_router_item).length) {
			idx = 0;
		}
		routerIndex = idx;
		routerText.setText(getResources().getTextArray(R.array.ch_router_item)[routerIndex]);
	}

	public void setRouterEnabled(boolean enabled) {
		routerText.setEnabled(enabled);
	}
}

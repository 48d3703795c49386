/*
 * Shows a routing mixer. Sixteen output radio buttons pick a destination, and up to fourteen input
 * rows each hold an on/off label and a 0–100 level slider for that output. Each row's value is one
 * device parameter taken from ChannelIds.mixerIds. It is read through the BTService and written
 * through the MixerController, with bit 0 as the on flag and the level times 256 above it.
 * refresh() or an output click re-reads the input type, chooses which rows and offset apply, then
 * reloads every visible row. setBtService and setController must be called before any refresh or
 * touch, and the views exist only after onCreateView.
 */
package app.router;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.dsp.core.config.ChannelConfig;
import app.dsp.core.config.ChannelIds;
import com.bravevel.nakamichi_application_660a.R;
import com.bravevel.nakamichi_application_660a.service.BTService;

public class MixerFragment extends Fragment {

	/**
	 * Indexed by output number; bindViews reads all sixteen and hides those at or past
	 * ChannelConfig.channelCount.
	 */
	private static final int[] outputButtonIds = {
			R.id.rd_mixer_out1,
			R.id.rd_mixer_out2,
			R.id.rd_mixer_out3,
			R.id.rd_mixer_out4,
			R.id.rd_mixer_out5,
			R.id.rd_mixer_out6,
			R.id.rd_mixer_out7,
			R.id.rd_mixer_out8,
			R.id.rd_mixer_out9,
			R.id.rd_mixer_out10,
			R.id.rd_mixer_out11,
			R.id.rd_mixer_out12,
			R.id.rd_mixer_out13,
			R.id.rd_mixer_out14,
			R.id.rd_mixer_out15,
			R.id.rd_mixer_out16
	};
	/**
	 * Fourteen input rows: the first ten are numbered inputs and the last four take their titles
	 * from R.array.mixer_in_title.
	 */
	private static final int[] inputLayoutIds = {
			R.id.layout_mixer_in1,
			R.id.layout_mixer_in2,
			R.id.layout_mixer_in3,
			R.id.layout_mixer_in4,
			R.id.layout_mixer_in5,
			R.id.layout_mixer_in6,
			R.id.layout_mixer_in7,
			R.id.layout_mixer_in8,
			R.id.layout_mixer_in9,
			R.id.layout_mixer_in10,
			R.id.layout_mixer_in11,
			R.id.layout_mixer_in12,
			R.id.layout_mixer_in13,
			R.id.layout_mixer_in14
	};
	private RadioButton outputButtons[];
	private LinearLayout inputLayouts[];
	private LinearLayout inputLabelLayouts[];
	private ImageView inputIcons[];
	private TextView inputTitles[];
	private TextView inputValueTexts[];
	private SeekBar inputSeekBars[];
	private MixerController controller;
	private BTService btService;
	/**
	 * Index of the checked output button; it scales the mixer id lookup by 14, so output 2 starts
	 * at entry 28 of ChannelIds.mixerIds.
	 */
	private int selectedOutput = 0;
	/**
	 * Added to a row index before the id lookup: 0 for the ten numbered inputs, 10 for aux and 12
	 * for the other two-row sources, so aux row 1 on output 2 reads entry 2*14+10+1 = 39.
	 */
	private int inputOffset = 0;

	/**
	 * Looks up every widget once and attaches the shared listeners; each id must exist in
	 * fragment_mixer, since the results are used without null checks.
	 */
	private void bindViews(View v) {
		outputButtons = new RadioButton[16];
		for (int i = 0; i < outputButtons.length; i ++) {
			outputButtons[i] = v.findViewById(outputButtonIds[i]);
			outputButtons[i].setText(getResources().getTextArray(R.array.track_title)[i]);
			outputButtons[i].setOnClickListener(clickListener);
		}
		// INVISIBLE rather than GONE keeps the hidden buttons' space, so the visible ones stay in
		// place.
		for (int i = ChannelConfig.channelCount; i < 16; i ++){
			outputButtons[i].setVisibility(View.INVISIBLE);
		}

		inputLayouts = new LinearLayout[14];
		inputLabelLayouts = new LinearLayout[14];
		inputIcons = new ImageView[14];
		inputTitles = new TextView[14];
		inputValueTexts = new TextView[14];
		inputSeekBars = new SeekBar[14];
		for (int i = 0; i < inputLayouts.length; i ++) {
			inputLayouts[i] = v.findViewById(inputLayoutIds[i]);
			inputLabelLayouts[i] = inputLayouts[i].findViewById(R.id.layout_mixer_in_label);
			inputLabelLayouts[i].setOnClickListener(clickListener);
			inputIcons[i] = inputLayouts[i].findViewById(R.id.iv_mixer_in_label);
			inputIcons[i].setOnClickListener(clickListener);
			inputTitles[i] = inputLayouts[i].findViewById(R.id.tv_mixer_in_label);
			inputTitles[i].setOnClickListener(clickListener);
			// Rows 0–9 get a numbered title whose prefix string depends on whether more than six
			// channels are configured; rows 10–13 take entries 0–3 of R.array.mixer_in_title.
			if (i < 10) {
				if (ChannelConfig.channelCount > 6) {
					inputTitles[i].setText(getResources().getString(R.string.mixer_in) + (i + 1));
				} else {
					inputTitles[i].setText(getResources().getString(R.string.mixer_in_1) + (i + 1));
				}
			} else {
				inputTitles[i].setText(getResources().getStringArray(R.array.mixer_in_title)[i - 10]);
			}
			inputValueTexts[i] = inputLayouts[i].findViewById(R.id.tv_mixer_in_value);
			inputSeekBars[i] = inputLayouts[i].findViewById(R.id.seekbar_mixer);
			// Levels run 0–100; refreshInput later overwrites the starting 0 with the stored
			// value.
			inputSeekBars[i].setMax(100);
			inputSeekBars[i].setProgress(0);
			inputSeekBars[i].setOnSeekBarChangeListener(seekListener);
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An output click records the index, then re-checks the buttons and reloads the rows,
			// since every row's parameter id depends on selectedOutput.
			for (int i = 0; i < outputButtons.length; i++) {
				if (v == outputButtons[i]) {
					selectedOutput = i;
					refreshOutputButtons();
					refreshLabels();
				}
			}
			// The label, title and icon of a row all toggle the same flag.
			for (int i = 0; i < 14; i++) {
				if (v == inputLabelLayouts[i] || v == inputTitles[i] || v == inputIcons[i]) {
					int channelId = ChannelIds.mixerIds[selectedOutput * 14 + inputOffset + i];
					int customState = btService.getParam(channelId);
					int setState = 0;
					// The selected state of the label layout stands for bit 0; flipping it clears
					// or sets only that bit and keeps the level in the upper bits, e.g. 10241
					// becomes 10240.
					if (inputLabelLayouts[i].isSelected()) {
						setState = customState & ~0x01;
						inputLabelLayouts[i].setSelected(false);
					} else {
						setState = customState | 0x01;
						inputLabelLayouts[i].setSelected(true);
					}
					controller.onMixerChanged(channelId, setState);
				}
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user touches are sent; setProgress calls from refreshInput report fromUser
			// false and so send nothing.
			if (fromUser) {
				for (int i = 0; i < 14; i ++) {
					if (seekBar == inputSeekBars[i]) {
						int channelId = ChannelIds.mixerIds[selectedOutput * 14 + inputOffset + i];
						int controlState = btService.getParam(channelId);
						int setValue = 0;
						// Keeps the current on flag while replacing the level: progress 40 gives
						// 10240, or 10241 when bit 0 was set.
						if ((controlState & 0x01) > 0) {
							setValue = progress * 256 + 1;
						} else {
							setValue = progress * 256;
						}
						controller.onMixerChanged(channelId, setValue);
						inputValueTexts[i].setText(String.format("%d", progress));
					}
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_mixer, container, false);
		bindViews(v);
		return v;
	}

	@Override
	public void onDestroy() {
		// Drops the controller reference; btService is left as set.
		controller = null;
		super.onDestroy();
	}

	public void setController(MixerController controller) {
		this.controller = controller;
	}

	public void setBtService(BTService btService) {
		this.btService = btService;
	}

	/**
	 * Pulls one row's stored value and mirrors it into the label selection, slider and text; idx
	 * is a visible row number, not a mixer entry.
	 */
	private void refreshInput(int idx) {
		int channelId = ChannelIds.mixerIds[selectedOutput * 14 + inputOffset + idx];
		// bit 0 marks the input as enabled, the level is stored in the upper bits
		int state = btService.getParam(channelId);
		if ((state & 0x01) > 0) {
			inputLabelLayouts[idx].setSelected(true);
		} else {
			inputLabelLayouts[idx].setSelected(false);
		}
		// Integer division strips bit 0 and yields the level, e.g. 10241 / 256 = 40; values above
		// 100 are capped to fit the slider.
		int custom = state / 256;
		if (custom > 100) {
			custom = 100;
		}
		inputSeekBars[idx].setProgress(custom);
		inputValueTexts[idx].setText(String.format("%d", custom));
	}

	/**
	 * Reads the input type from the low four bits of parameter 4020 and decides how many rows
	 * apply: ten for type 3, two for any other value.
	 */
	private void refreshLabels() {
		int inputs[] = {0, 0};
		int inType = btService.getParam(4020) & 0x0f;
		if (inType == 3) {
			inputs = new int[]{0,0,0,0,0,0,0,0,0,0};
		}
		// A type with no case leaves inputOffset and the two titles as they were, while still
		// showing two rows.
		switch (inType) {
			case 1://aux
				inputOffset = 10;
				inputTitles[0].setText(getResources().getString(R.string.mixer_aux_l));
				inputTitles[1].setText(getResources().getString(R.string.mixer_aux_r));
				break;
			case 2://bluetooth
				inputOffset = 12;
				inputTitles[0].setText(getResources().getString(R.string.mixer_bt_l));
				inputTitles[1].setText(getResources().getString(R.string.mixer_bt_r));
				break;
			case 3://mixer inputs
				inputOffset = 0;
				for (int i = 0; i < inputs.length; i ++){
					if (ChannelConfig.channelCount > 6) {
						inputTitles[i].setText(getResources().getString(R.string.mixer_in) + (i + 1));
					} else {
						inputTitles[i].setText(getResources().getString(R.string.mixer_in_1) + (i + 1));
					}
				}
				break;
			case 5://optical
				inputOffset = 12;
				inputTitles[0].setText(getResources().getString(R.string.mixer_opt_l));
				inputTitles[1].setText(getResources().getString(R.string.mixer_opt_r));
				break;
			case 6://coaxial
				inputOffset = 12;
				inputTitles[0].setText(getResources().getString(R.string.mixer_cx_l));
				inputTitles[1].setText(getResources().getString(R.string.mixer_cx_r));
				break;
			case 7://usb
				inputOffset = 12;
				inputTitles[0].setText(getResources().getString(R.string.mixer_usb_l));
				inputTitles[1].setText(getResources().getString(R.string.mixer_usb_r));
				break;
		}
		// Rows past the active count are GONE so they take no space, and only the visible rows are
		// reloaded from the device.
		for (int i = 0; i < inputs.length; i ++){
			inputLayouts[i].setVisibility(View.VISIBLE);
		}
		for (int i = inputs.length; i < 14; i ++){
			inputLayouts[i].setVisibility(View.GONE);
		}
		for (int i = 0; i < inputs.length; i ++){
			refreshInput(i);
		}
	}

	/**
	 * Sets the check state of every button by hand, so only the one at selectedOutput ends up
	 * checked.
	 */
	private void refreshOutputButtons() {
		for (int i = 0; i < outputButtons.length; i ++) {
			if (i == selectedOutput) {
				outputButtons[i].setChecked(true);
			} else {
				outputButtons[i].setChecked(false);
			}
		}
	}

	/**
	 * Redraws everything from current device values; needs btService and the views built in
	 * onCreateView.
	 */
	public void refresh() {
		refreshOutputButtons();
		refreshLabels();
	}
}

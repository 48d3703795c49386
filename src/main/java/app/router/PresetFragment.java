package app.router;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import java.nio.charset.StandardCharsets;

import app.dsp.core.config.ChannelIds;
import com.bravevel.nakamichi_application_660a.R;
import com.bravevel.nakamichi_application_660a.service.BTService;

/**
 * Preset page: use, save, reset one of the six presets, factory reset, the built-in EQs, the
 * pair syncs and the call mode.
 */
public class PresetFragment extends Fragment {

	private static final int[] presetButtonIds = {
			R.id.rb_preset_1,
			R.id.rb_preset_2,
			R.id.rb_preset_3,
			R.id.rb_preset_4,
			R.id.rb_preset_5,
			R.id.rb_preset_6
	};
	/** The position is the built-in EQ type, in the order of local_efx. */
	private static final int[] efxButtonIds = {
			R.id.btn_local_efx_1,
			R.id.btn_local_efx_2,
			R.id.btn_local_efx_3,
			R.id.btn_local_efx_4
	};
	private static final int[] callModeIds = {
			R.id.rb_preset_call_1,
			R.id.rb_preset_call_2,
			R.id.rb_preset_call_3,
			R.id.rb_preset_call_4,
			R.id.rb_preset_call_5,
			R.id.rb_preset_call_6
	};
	/**
	 * Rows: front, rear, sw, B, all. Position 0 is off. In pair row r position k is the mode
	 * r * 2 + k (front 1/2, rear 3/4, sw 5/6, B 7/8); in the all row it is k (copy channel k - 1).
	 */
	private static final int[][] syncButtonIds = {
			{R.id.rb_sync_front_0, R.id.rb_sync_front_1, R.id.rb_sync_front_2},
			{R.id.rb_sync_rear_0, R.id.rb_sync_rear_3, R.id.rb_sync_rear_4},
			{R.id.rb_sync_sw_0, R.id.rb_sync_sw_5, R.id.rb_sync_sw_6},
			{R.id.rb_sync_b_0, R.id.rb_sync_b_7, R.id.rb_sync_b_8},
			{R.id.rb_sync_all_0, R.id.rb_sync_all_1, R.id.rb_sync_all_2, R.id.rb_sync_all_3, R.id.rb_sync_all_4}
	};
	private static final int ALL = 4;
	private RadioButton presetButtons[];
	private Button efxButtons[];
	private RadioButton callModeButtons[];
	private RadioButton syncButtons[][];
	private int syncModes[] = new int[syncButtonIds.length];
	private EditText nameEdit;
	private Button useButton;
	private Button saveButton;
	private Button resetButton;
	private Button factoryResetButton;
	private PresetListener listener;
	private BTService btService;
	/** The device's preset index, 0-5, that use, save and reset act on. */
	private int selectedPreset = 0;

	private void bindViews(View v) {
		presetButtons = new RadioButton[presetButtonIds.length];
		for (int i = 0; i < presetButtons.length; i ++) {
			presetButtons[i] = v.findViewById(presetButtonIds[i]);
			presetButtons[i].setText(getResources().getString(R.string.preset_n, i + 1));
			presetButtons[i].setOnClickListener(clickListener);
		}
		efxButtons = new Button[efxButtonIds.length];
		for (int i = 0; i < efxButtons.length; i ++) {
			efxButtons[i] = v.findViewById(efxButtonIds[i]);
			efxButtons[i].setText(getResources().getStringArray(R.array.local_efx)[i]);
			efxButtons[i].setOnClickListener(clickListener);
		}
		callModeButtons = new RadioButton[callModeIds.length];
		for (int i = 0; i < callModeButtons.length; i ++) {
			callModeButtons[i] = v.findViewById(callModeIds[i]);
			callModeButtons[i].setOnClickListener(clickListener);
		}
		syncButtons = new RadioButton[syncButtonIds.length][];
		for (int r = 0; r < syncButtons.length; r ++) {
			syncButtons[r] = new RadioButton[syncButtonIds[r].length];
			for (int k = 0; k < syncButtons[r].length; k ++) {
				syncButtons[r][k] = v.findViewById(syncButtonIds[r][k]);
				syncButtons[r][k].setOnClickListener(clickListener);
			}
			showSync(r);
		}
		nameEdit = v.findViewById(R.id.et_preset_name);
		useButton = v.findViewById(R.id.btn_preset_use);
		useButton.setOnClickListener(clickListener);
		saveButton = v.findViewById(R.id.btn_preset_save);
		saveButton.setOnClickListener(clickListener);
		resetButton = v.findViewById(R.id.btn_preset_reset);
		resetButton.setOnClickListener(clickListener);
		factoryResetButton = v.findViewById(R.id.btn_factory_reset);
		factoryResetButton.setOnClickListener(clickListener);
	}

	// Click listeners only, so the setters below check buttons without reaching the listener.
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < presetButtons.length; i ++) {
				if (v == presetButtons[i]) {
					selectedPreset = i;
				}
			}
			for (int i = 0; i < efxButtons.length; i ++) {
				if (v == efxButtons[i]) {
					listener.onLocalEfx(i);
				}
			}
			for (int i = 0; i < callModeButtons.length; i ++) {
				if (v == callModeButtons[i]) {
					listener.onCallModeChange(i + 1);
				}
			}
			for (int r = 0; r < syncButtons.length; r ++) {
				for (int k = 0; k < syncButtons[r].length; k ++) {
					if (v == syncButtons[r][k]) {
						onSyncClick(r, k);
					}
				}
			}
			if (v == useButton) {
				listener.onParamChange(ChannelIds.presetAddr, selectedPreset);
			} else if (v == saveButton) {
				// The listener numbers presets from 1 for saving.
				listener.onSavePreset(selectedPreset + 1,
						nameEdit.getText().toString().getBytes(StandardCharsets.UTF_8));
			} else if (v == resetButton) {
				// Reset takes the device's own index, sent as the low byte of 0xb5nn.
				listener.onResetPreset(selectedPreset);
			} else if (v == factoryResetButton) {
				listener.onFactoryReset();
			}
		}
	};

	/**
	 * While the all-sync is on, turning a pair on is refused and its old choice shown again;
	 * turning a pair off is always allowed.
	 */
	private void onSyncClick(int row, int pos) {
		int mode = (row == ALL || pos == 0) ? pos : row * 2 + pos;
		if (row != ALL && mode != 0 && syncModes[ALL] != 0) {
			showSync(row);
			listener.onSoundAllSelected();
			return;
		}
		syncModes[row] = mode;
		switch (row) {
			case 0:
				listener.onSoundFrontChange(mode);
				break;
			case 1:
				listener.onSoundRearChange(mode);
				break;
			case 2:
				listener.onSoundSwChange(mode);
				break;
			case 3:
				listener.onSoundBChange(mode);
				break;
			default:
				listener.onSoundAllChange(mode);
				break;
		}
	}

	private void showSync(int row) {
		int mode = syncModes[row];
		int pos = (row == ALL || mode == 0) ? mode : mode - row * 2;
		syncButtons[row][pos].setChecked(true);
	}

	private void setSync(int row, int mode) {
		syncModes[row] = mode;
		showSync(row);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_preset, container, false);
		bindViews(v);
		return v;
	}

	@Override
	public void onDestroy() {
		listener = null;
		super.onDestroy();
	}

	public void setListener(PresetListener listener) {
		this.listener = listener;
	}

	public void setService(BTService btService) {
		this.btService = btService;
	}

	/** 0 off, 1 or 2 */
	public void setFrontSync(int mode) {
		setSync(0, mode);
	}

	/** 0 off, 3 or 4 */
	public void setRearSync(int mode) {
		setSync(1, mode);
	}

	/** 0 off, 5 or 6 */
	public void setSwSync(int mode) {
		setSync(2, mode);
	}

	/** 0 off, 7 or 8 */
	public void setBSync(int mode) {
		setSync(3, mode);
	}

	/** mode 1-6 */
	public void setCallMode(int mode) {
		callModeButtons[mode - 1].setChecked(true);
	}

	/** Names the device has not sent yet ("") keep the text shown so far. */
	public void refreshPresetNames() {
		for (int i = 0; i < presetButtons.length; i ++) {
			String name = btService.getPresetName(i);
			if (name.length() > 0) {
				presetButtons[i].setText(name);
			}
		}
	}

	/**
	 * btService must be set first. The current preset becomes the chosen one; a value outside
	 * 0-5 keeps the previous choice.
	 */
	public void refresh() {
		refreshPresetNames();
		int preset = btService.getParam(ChannelIds.presetAddr);
		if (preset < presetButtons.length) {
			selectedPreset = preset;
		}
		presetButtons[selectedPreset].setChecked(true);
	}
}

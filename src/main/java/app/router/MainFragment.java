package app.router;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import app.dsp.core.config.ChannelConfig;
import app.dsp.core.config.ChannelIds;
import com.bravevel.nakamichi_application_660a.R;
import com.bravevel.nakamichi_application_660a.service.BTService;

/**
 * Main page: the two inputs, the six presets, the call mode and the buttons to the other pages.
 * Pages 0-4 open only after the password is typed.
 */
public class MainFragment extends Fragment {

	/** The position is the page number given to onPageChange. */
	private static final int[] pageButtonIds = {
			R.id.btn_page_output,
			R.id.btn_page_general,
			R.id.btn_page_eq,
			R.id.btn_page_preset,
			R.id.btn_page_mixer,
			R.id.btn_page_music
	};
	/** The position is the device's preset index written to ChannelIds.presetAddr. */
	private static final int[] presetButtonIds = {
			R.id.rb_main_preset_1,
			R.id.rb_main_preset_2,
			R.id.rb_main_preset_3,
			R.id.rb_main_preset_4,
			R.id.rb_main_preset_5,
			R.id.rb_main_preset_6
	};
	/** The position plus one is the call mode. */
	private static final int[] callModeIds = {
			R.id.rb_main_call_1,
			R.id.rb_main_call_2,
			R.id.rb_main_call_3,
			R.id.rb_main_call_4,
			R.id.rb_main_call_5,
			R.id.rb_main_call_6
	};
	private Button pageButtons[];
	private RadioButton presetButtons[];
	private RadioButton callModeButtons[];
	private Button inputButton;
	private Button secondInputButton;
	private MainListener listener;
	private BTService btService;

	private void bindViews(View v) {
		pageButtons = new Button[pageButtonIds.length];
		for (int i = 0; i < pageButtons.length; i ++) {
			pageButtons[i] = v.findViewById(pageButtonIds[i]);
			pageButtons[i].setOnClickListener(clickListener);
		}
		presetButtons = new RadioButton[presetButtonIds.length];
		for (int i = 0; i < presetButtons.length; i ++) {
			presetButtons[i] = v.findViewById(presetButtonIds[i]);
			// Shown until the device's names arrive through refreshPresetNames.
			presetButtons[i].setText(getResources().getString(R.string.preset_n, i + 1));
			presetButtons[i].setOnClickListener(clickListener);
		}
		callModeButtons = new RadioButton[callModeIds.length];
		for (int i = 0; i < callModeButtons.length; i ++) {
			callModeButtons[i] = v.findViewById(callModeIds[i]);
			callModeButtons[i].setOnClickListener(clickListener);
		}
		inputButton = v.findViewById(R.id.btn_main_input);
		inputButton.setOnClickListener(clickListener);
		secondInputButton = v.findViewById(R.id.btn_main_input_2);
		secondInputButton.setOnClickListener(clickListener);
	}

	// Click listeners only, so the setters below check buttons without reaching the listener.
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < pageButtons.length; i ++) {
				if (v == pageButtons[i]) {
					// The music page is open to everyone, the setting pages need the password.
					if (i == 5) {
						listener.onPageChange(i);
					} else {
						askPassword(v, i);
					}
				}
			}
			for (int i = 0; i < presetButtons.length; i ++) {
				if (v == presetButtons[i]) {
					listener.onParamChange(ChannelIds.presetAddr, i);
				}
			}
			for (int i = 0; i < callModeButtons.length; i ++) {
				if (v == callModeButtons[i]) {
					listener.onCallModeChange(i + 1);
				}
			}
			if (v == inputButton) {
				listener.onInputSelect(0);
			} else if (v == secondInputButton) {
				listener.onInputSelect(1);
			}
		}
	};

	/**
	 * OK compares the typed text with the password string; Cancel reports nothing.
	 */
	private void askPassword(View v, final int page) {
		final EditText passwordEdit = new EditText(v.getContext());
		passwordEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		new AlertDialog.Builder(v.getContext())
				.setTitle(R.string.password_title)
				.setView(passwordEdit)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean auth = passwordEdit.getText().toString().equals(getResources().getString(R.string.password));
						listener.onPasswordResult(auth);
						if (auth) {
							listener.onPageChange(page);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_main, container, false);
		bindViews(v);
		return v;
	}

	@Override
	public void onDestroy() {
		listener = null;
		super.onDestroy();
	}

	public void setListener(MainListener listener) {
		this.listener = listener;
	}

	public void setService(BTService btService) {
		this.btService = btService;
	}

	private String inputName(int input) {
		// Input values are 1-based, as on the music page.
		if (ChannelConfig.channelCount > 6) {
			return getResources().getStringArray(R.array.input_item)[input - 1];
		}
		return getResources().getStringArray(R.array.input_item_1)[input - 1];
	}

	public void setInput(int input) {
		inputButton.setText(inputName(input));
	}

	/** 0 means output 2 has no input. */
	public void setSecondInput(int input) {
		secondInputButton.setText(input == 0 ? getResources().getString(R.string.input_off) : inputName(input));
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
	 * btService must be set first. Shows the names (a preset saved elsewhere keeps its new one) and
	 * checks the current preset; a value outside 0-5 checks none.
	 */
	public void refresh() {
		refreshPresetNames();
		int preset = btService.getParam(ChannelIds.presetAddr);
		for (int i = 0; i < presetButtons.length; i ++) {
			presetButtons[i].setChecked(i == preset);
		}
	}
}

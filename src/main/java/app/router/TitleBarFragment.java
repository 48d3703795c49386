package app.router;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ToggleButton;

import app.dsp.core.config.ChannelConfig;
import com.bravevel.nakamichi_application_660a.R;

/**
 * Title bar with the back button, the connect toggle and the current input. Clicks go to the
 * listener as button 0, 1 and 2.
 */
public class TitleBarFragment extends Fragment {

	private View titleBarView;
	private Button backButton;
	private ToggleButton connectToggle;
	private Button inputButton;
	private TitleBarListener listener;

	private void bindViews(View v) {
		titleBarView = v;
		backButton = v.findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		connectToggle = v.findViewById(R.id.btn_connect);
		connectToggle.setOnClickListener(clickListener);
		inputButton = v.findViewById(R.id.btn_input);
		inputButton.setOnClickListener(clickListener);
	}

	// Click listeners only: setChecked from setConnected does not reach the listener.
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == backButton) {
				listener.onButtonClick(0, false);
			} else if (v == connectToggle) {
				listener.onButtonClick(1, connectToggle.isChecked());
			} else if (v == inputButton) {
				listener.onButtonClick(2, false);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_titlebar, container, false);
		bindViews(v);
		return v;
	}

	@Override
	public void onDestroy() {
		listener = null;
		super.onDestroy();
	}

	public void setListener(TitleBarListener listener) {
		this.listener = listener;
	}

	public void setConnected(boolean connected) {
		connectToggle.setChecked(connected);
	}

	/**
	 * Input values are 1-based; the name array depends on whether more than six channels are
	 * configured, as on the music page.
	 */
	public void setInput(int input) {
		if (ChannelConfig.channelCount > 6) {
			inputButton.setText(getResources().getStringArray(R.array.input_item)[input - 1]);
		} else {
			inputButton.setText(getResources().getStringArray(R.array.input_item_1)[input - 1]);
		}
	}

	public void setBackVisible(boolean visible) {
		backButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setTitleBarVisible(boolean visible) {
		titleBarView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}

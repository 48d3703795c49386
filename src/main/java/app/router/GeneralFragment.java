/*
 * Shows and edits the crossover of one channel at a time. refresh reads the channel's four values
 * from the BTService given through setService and shows them. Each user change goes through
 * ChannelPage.edit, which calls send for the channel and for any channels synced with it, and send
 * hands it to the GeneralControlListener. refresh does nothing until onCreateView has built the
 * views, and the listener must be set before the user makes any change.
 */
package app.router;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.dsp.core.config.ChannelIds;
import app.dsp.core.util.DspUtils;
import com.bravevel.nakamichi_application_660a.R;

/**
 * The crossover of one channel at a time: high-pass and low-pass frequency (codes 0 ..
 * DspUtils.FREQ_CODE_MAX) and type (0-9). Index 0 of the view arrays is the high-pass, 1 the
 * low-pass; a channel's items are side * 2 + 0 (frequency) or + 1 (type).
 */
public class GeneralFragment extends ChannelPage {

    private GeneralControlListener listener;
    private TextView[] freqTexts;
    private SeekBar[] freqSeekBars;
    private Button[] typeButtons;
    private int[] types = new int[2];

    public void setListener(GeneralControlListener listener) {
        this.listener = listener;
    }

    @Override
    int address(int channel, int item) {
        // Items follow side * 2 + 0 or + 1, so item 3 (side 1, type) is the low-pass type. Any
        // item other than 0, 1 or 2 also falls to the low-pass type.
        switch (item) {
            case 0:
                return ChannelIds.highPassFreq[channel];
            case 1:
                return ChannelIds.highPassType[channel];
            case 2:
                return ChannelIds.lowPassFreq[channel];
            default:
                return ChannelIds.lowPassType[channel];
        }
    }

    @Override
    int itemCount() {
        // Four items, so syncChannel and applyAll copy both frequencies and both types.
        return 4;
    }

    @Override
    void send(int address, int value) {
        listener.onParamChange(address, value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_general, container, false);
        bindChannelButtons(v.findViewById(R.id.layout_general_channels));
        freqTexts = new TextView[]{
                v.findViewById(R.id.tv_hp_freq), v.findViewById(R.id.tv_lp_freq)};
        freqSeekBars = new SeekBar[]{
                v.findViewById(R.id.seekbar_hp_freq), v.findViewById(R.id.seekbar_lp_freq)};
        typeButtons = new Button[]{
                v.findViewById(R.id.btn_hp_type), v.findViewById(R.id.btn_lp_type)};
        for (int side = 0; side < 2; side++) {
            freqSeekBars[side].setMax(DspUtils.FREQ_CODE_MAX);
            freqSeekBars[side].setOnSeekBarChangeListener(seekListener);
            typeButtons[side].setOnClickListener(typeClickListener);
            // Sets types[side] to 0 and shows the first type name until refresh runs, so a tap
            // before any device data moves to type 1.
            showType(side, 0);
        }
        // The service may have been set before the view existed.
        if (service != null) {
            refresh();
        }
        return v;
    }

    /** Shows the selected channel's crossover from BTService. */
    @Override
    public void refresh() {
        // A refresh that comes before the views exist is dropped; onCreateView refreshes once the
        // service is set.
        if (freqTexts == null) {
            return;
        }
        showSelection();
        for (int side = 0; side < 2; side++) {
            // Side 1 reads items 2 and 3, the low-pass frequency and type.
            showFreq(side, service.getParam(address(selectedChannel, side * 2)));
            showType(side, service.getParam(address(selectedChannel, side * 2 + 1)));
        }
    }

    private void showFreq(int side, int code) {
        // When refresh calls this, onProgressChanged runs with fromUser false, so nothing is sent
        // back.
        freqSeekBars[side].setProgress(code);
        freqTexts[side].setText(String.format("%d Hz", DspUtils.fromFreqCode(code)));
    }

    private void showType(int side, int type) {
        String[] names = getResources().getStringArray(R.array.crossover_type);
        // Keeps the current type so the next tap on the button can step on from it.
        types[side] = type;
        // The modulo wraps a type past the end of the names array back into it.
        typeButtons[side].setText(names[type % names.length]);
    }

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // refresh() moves the bars too; only the user's moves are sent.
            if (fromUser) {
                // Both bars share this listener; any bar other than the high-pass one counts as
                // the low-pass.
                int side = seekBar == freqSeekBars[0] ? 0 : 1;
                edit(side * 2, progress);
                showFreq(side, progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /** A tap moves to the next of the ten types, after the last back to the first. */
    private View.OnClickListener typeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int side = v == typeButtons[0] ? 0 : 1;
            // Type 9 steps to 0; the value is sent and shown without reading BTService first.
            int type = (types[side] + 1) % 10;
            edit(side * 2 + 1, type);
            showType(side, type);
        }
    };
}

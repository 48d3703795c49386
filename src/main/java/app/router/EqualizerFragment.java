package app.router;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.dsp.core.config.ChannelConfig;
import app.dsp.core.config.ChannelIds;
import app.dsp.core.util.DspUtils;
import com.bravevel.nakamichi_application_660a.R;

/**
 * The EQ of one channel at a time, one column per band: gain (raw 0-240, 120 = 0 dB, 0.1 dB steps)
 * on a vertical bar, frequency (raw Hz) stepped through DspUtils.bandFreqs, and Q stepped through
 * the Q table of the current range. A channel's items are band * 3 + 0 (gain), 1 (freq) or 2 (Q).
 */
public class EqualizerFragment extends ChannelPage {

    private EqualizerListener listener;
    private LinearLayout[] bandLayouts;
    private TextView[] gainTexts;
    private SeekBar[] gainSeekBars;
    private TextView[] freqTexts;
    private TextView[] qTexts;
    private int[] freqs;
    private int[] qs;

    public void setListener(EqualizerListener listener) {
        this.listener = listener;
    }

    @Override
    int address(int channel, int item) {
        int[][] starts = {ChannelIds.eqGainAddr, ChannelIds.eqFreqAddr, ChannelIds.eqQAddr};
        return starts[item % 3][channel] + item / 3 * 4;
    }

    @Override
    int itemCount() {
        return ChannelConfig.eqBandCount * 3;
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
        View v = inflater.inflate(R.layout.fragment_eq, container, false);
        v.findViewById(R.id.btn_eq_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onBack();
            }
        });
        bindChannelButtons(v.findViewById(R.id.layout_eq_channels));
        LinearLayout bands = v.findViewById(R.id.layout_eq_bands);
        int count = ChannelConfig.eqBandCount;
        bandLayouts = new LinearLayout[count];
        gainTexts = new TextView[count];
        gainSeekBars = new SeekBar[count];
        freqTexts = new TextView[count];
        qTexts = new TextView[count];
        freqs = new int[count];
        qs = new int[count];
        for (int b = 0; b < count; b++) {
            bandLayouts[b] = (LinearLayout) inflater.inflate(R.layout.item_eq_band, bands, false);
            bands.addView(bandLayouts[b]);
            gainTexts[b] = bandLayouts[b].findViewById(R.id.tv_eq_gain);
            gainSeekBars[b] = bandLayouts[b].findViewById(R.id.seekbar_eq_gain);
            gainSeekBars[b].setMax(240);
            gainSeekBars[b].setTag(b);
            gainSeekBars[b].setOnSeekBarChangeListener(seekListener);
            freqTexts[b] = bandLayouts[b].findViewById(R.id.tv_eq_freq);
            qTexts[b] = bandLayouts[b].findViewById(R.id.tv_eq_q);
            int[] buttonIds = {R.id.btn_eq_freq_down, R.id.btn_eq_freq_up, R.id.btn_eq_q_down, R.id.btn_eq_q_up};
            for (int id : buttonIds) {
                View button = bandLayouts[b].findViewById(id);
                button.setTag(b);
                button.setOnClickListener(stepClickListener);
            }
        }
        relayout();
        // The service may have been set before the view existed.
        if (service != null) {
            refresh();
        }
        return v;
    }

    /** Shares the screen's current width out among the band columns, e.g. after a rotation. */
    public void relayout() {
        int width = getResources().getDisplayMetrics().widthPixels / bandLayouts.length;
        for (LinearLayout band : bandLayouts) {
            band.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /** Puts flat defaults for every channel and band into BTService, before any device data. */
    public void loadDefaults() {
        boolean bands15 = ChannelConfig.eqBandCount == 15;
        int q = rawQ(bands15 ? 1.2f : 7.6f);
        for (int channel = 0; channel < ChannelConfig.channelCount; channel++) {
            for (int b = 0; b < ChannelConfig.eqBandCount; b++) {
                service.putParam(address(channel, b * 3), DspUtils.GAIN_ZERO);
                service.putParam(address(channel, b * 3 + 1), bands15 ? DspUtils.bandFreqs15[b] : DspUtils.bandFreqs[b]);
                service.putParam(address(channel, b * 3 + 2), q);
            }
        }
    }

    /** Shows the selected channel's bands from BTService. */
    @Override
    public void refresh() {
        if (bandLayouts == null) {
            return;
        }
        showSelection();
        for (int b = 0; b < bandLayouts.length; b++) {
            int gain = service.getParam(address(selectedChannel, b * 3));
            gainSeekBars[b].setProgress(gain);
            showGain(b, gain);
            showFreq(b, service.getParam(address(selectedChannel, b * 3 + 1)));
            showQ(b, service.getParam(address(selectedChannel, b * 3 + 2)));
        }
    }

    private void showGain(int b, int gain) {
        gainTexts[b].setText(String.format("%+.1f", (gain - DspUtils.GAIN_ZERO) / 10.0));
    }

    private void showFreq(int b, int freq) {
        freqs[b] = freq;
        freqTexts[b].setText(freq + "Hz");
    }

    private void showQ(int b, int q) {
        qs[b] = q;
        qTexts[b].setText(String.format("Q %.1f", qTable()[qIndex(q)]));
    }

    private static float[] qTable() {
        return DspUtils.qHighRange ? DspUtils.qValuesHigh : DspUtils.qValues;
    }

    /** The Q table position of a raw Q, bit 15 (the range flag) aside. */
    private static int qIndex(int raw) {
        return DspUtils.indexOfQ(DspUtils.roundQ((int) (DspUtils.qScale * (raw & 0x7fff))));
    }

    /** A Q as the device stores it, written as MainActivity's built-in EQs are. */
    private static int rawQ(float q) {
        return (int) (DspUtils.qToRaw(q) / DspUtils.qScale) | (DspUtils.qHighRange ? 0x8000 : 0);
    }

    /** The next band frequency above (or below) freq in DspUtils.bandFreqs, or freq at the end. */
    private static int stepFreq(int freq, boolean up) {
        int[] table = DspUtils.bandFreqs;
        for (int i = 0; i < table.length; i++) {
            int f = up ? table[i] : table[table.length - 1 - i];
            if (up ? f > freq : f < freq) {
                return f;
            }
        }
        return freq;
    }

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // refresh() moves the bars too; only the user's moves are sent.
            if (fromUser) {
                int b = (Integer) seekBar.getTag();
                edit(b * 3, progress);
                showGain(b, progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /** The -/+ buttons under a band step its frequency or Q; at either end nothing is sent. */
    private View.OnClickListener stepClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int b = (Integer) v.getTag();
            int id = v.getId();
            if (id == R.id.btn_eq_freq_down || id == R.id.btn_eq_freq_up) {
                int freq = stepFreq(freqs[b], id == R.id.btn_eq_freq_up);
                if (freq != freqs[b]) {
                    edit(b * 3 + 1, freq);
                    showFreq(b, freq);
                }
            } else {
                int index = qIndex(qs[b]) + (id == R.id.btn_eq_q_up ? 1 : -1);
                if (index >= 0 && index < qTable().length) {
                    int q = rawQ(qTable()[index]);
                    edit(b * 3 + 2, q);
                    showQ(b, q);
                }
            }
        }
    };
}

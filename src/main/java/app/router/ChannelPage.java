package app.router;

import android.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.dsp.core.config.ChannelConfig;
import com.bravevel.nakamichi_application_660a.R;
import com.bravevel.nakamichi_application_660a.service.BTService;

/**
 * What the general and EQ pages share: one button per channel, and the pair and all syncs. An edit
 * on a channel also goes to its partner while that pair's sync is on (front 0-1, rear 2-3, sw 4-5,
 * B 6-7) and to the group channels while the all-sync is on, as RouterFragment does for levels.
 */
abstract class ChannelPage extends Fragment {

    protected BTService service;
    protected int selectedChannel = 0;
    private Button[] channelButtons;
    private int frontSync = 0;
    private int rearSync = 0;
    private int swSync = 0;
    private int bSync = 0;
    private int allSync = 0;

    /** The address of one of a channel's values, item 0 .. itemCount() - 1. */
    abstract int address(int channel, int item);

    abstract int itemCount();

    abstract void send(int address, int value);

    public abstract void refresh();

    public void setService(BTService service) {
        this.service = service;
    }

    public void setFrontSync(int mode) {
        frontSync = mode;
    }

    public void setRearSync(int mode) {
        rearSync = mode;
    }

    public void setSwSync(int mode) {
        swSync = mode;
    }

    public void setBSync(int mode) {
        bSync = mode;
    }

    public void setAllSync(int mode) {
        allSync = mode;
    }

    public void resetSync() {
        frontSync = 0;
        rearSync = 0;
        swSync = 0;
        bSync = 0;
    }

    /** Copies every value of channel src to channel dst. */
    public void syncChannel(int src, int dst) {
        for (int item = 0; item < itemCount(); item++) {
            send(address(dst, item), service.getParam(address(src, item)));
        }
    }

    /** Copies channel n to the other group channels, then shows it. */
    public void applyAll(int n) {
        for (int channel : ChannelConfig.groupChannels) {
            if (channel != n) {
                syncChannel(n, channel);
            }
        }
        refresh();
    }

    /** Sends an edit of the selected channel, and to the channels synced with it. */
    void edit(int item, int value) {
        int channel = selectedChannel;
        send(address(channel, item), value);
        int[] pairSync = {frontSync, rearSync, swSync, bSync};
        int partner = channel < 8 && pairSync[channel / 2] != 0 ? channel ^ 1 : -1;
        if (partner != -1) {
            send(address(partner, item), value);
        }
        // As on the output page, every channel but 4-5 reaches the group while all is synced.
        if (allSync != 0 && channel != 4 && channel != 5) {
            for (int target : ChannelConfig.groupChannels) {
                if (target != channel && target != partner) {
                    send(address(target, item), value);
                }
            }
        }
    }

    void bindChannelButtons(LinearLayout layout) {
        String[] names = getResources().getStringArray(R.array.track_title);
        channelButtons = new Button[ChannelConfig.channelCount];
        // A small gap keeps the buttons apart, as their background has no border.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(2, 2, 2, 2);
        for (int i = 0; i < channelButtons.length; i++) {
            channelButtons[i] = new Button(layout.getContext());
            channelButtons[i].setText(names[i]);
            channelButtons[i].setBackgroundResource(R.drawable.bg_selectable);
            channelButtons[i].setOnClickListener(channelClickListener);
            layout.addView(channelButtons[i], params);
        }
    }

    void showSelection() {
        for (int i = 0; i < channelButtons.length; i++) {
            channelButtons[i].setSelected(i == selectedChannel);
        }
    }

    private View.OnClickListener channelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < channelButtons.length; i++) {
                if (v == channelButtons[i]) {
                    selectedChannel = i;
                    refresh();
                }
            }
        }
    };
}

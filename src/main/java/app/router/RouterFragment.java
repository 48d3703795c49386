/*
 * Shows a grid of per-channel output strips as child fragments and turns each strip edit into
 * parameter writes sent through RouterCallback, reading current values back from BTService to
 * redraw the strips. A strip edit is written for the edited channel first, then applyChannelValue
 * fans it out in a fixed order: the channel's sync partner, then the group channels when allSync
 * is on, then the linked channel when link mode is active. One ChoiceDialog serves two modes,
 * chosen by dialogMode: picking a route for the selected channel, or picking a link direction from
 * the link toggle. setCallback and setService must be called before any strip or button event,
 * because every handler uses both without a null check.
 */
package app.router;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import app.dsp.core.config.ChannelConfig;
import app.dsp.core.config.ChannelIds;
import app.dsp.core.dialog.ChoiceDialog;
import app.dsp.core.dialog.ChoiceDialogListener;
import app.dsp.core.util.DspUtils;
import com.bravevel.nakamichi_application_660a.R;
import com.bravevel.nakamichi_application_660a.service.BTService;
import com.bravevel.nakamichi_application_660a.service.DspSlot;

public class RouterFragment extends Fragment {

    /**
     * Holds eight group rows; initViews hides the rows from index channelCount / 2 upward.
     */
    private LinearLayout[] groupLayouts;
    private ToggleButton stereoBridgeButton;
    private ToggleButton linkButton;
    private BTService service;
    private RouterCallback callback;
    /**
     * Sync flags, where any nonzero value means on. applyChannelValue pairs channels 0/1 under
     * frontSync, 2/3 under rearSync, 4/5 under swSync and 6/7 under bSync, and allSync turns on
     * propagation to ChannelConfig.groupChannels.
     */
    private int frontSync = 0;
    private int rearSync = 0;
    private int swSync = 0;
    private int bSync = 0;
    private int allSync = 0;
    /**
     * Holds the strip last touched: every strip callback sets it before acting, and
     * refreshSelection and the routing dialog read it.
     */
    private int selectedChannel = 0;
    private OutputChannelFragment[] channelViews;
    private ChoiceDialog routerDialog;
    /**
     * Holds 0 for the routing choice of selectedChannel and 1 for the link-direction choice;
     * showRouterDialog sets it and both dialog callbacks branch on it.
     */
    private int dialogMode;

    /**
     * Container ids for the sixteen strips, indexed by channel; initViews adds strip i into
     * CHANNEL_IDS[i].
     */
    private static final int[] CHANNEL_IDS = new int[]{
            R.id.layout_output_ch1, R.id.layout_output_ch2, R.id.layout_output_ch3,
            R.id.layout_output_ch4, R.id.layout_output_ch5, R.id.layout_output_ch6,
            R.id.layout_output_ch7, R.id.layout_output_ch8, R.id.layout_output_ch9,
            R.id.layout_output_ch10, R.id.layout_output_ch11, R.id.layout_output_ch12,
            R.id.layout_output_ch13, R.id.layout_output_ch14, R.id.layout_output_ch15,
            R.id.layout_output_ch16
    };

    private static final int[] GROUP_IDS = new int[]{
            R.id.layout_output_group_1, R.id.layout_output_group_2,
            R.id.layout_output_group_3, R.id.layout_output_group_4,
            R.id.layout_output_group_5, R.id.layout_output_group_6,
            R.id.layout_output_group_7, R.id.layout_output_group_8
    };

    /**
     * Must be set before user interaction: the click listener, the strip callbacks and the dialog
     * all call callback directly.
     */
    public void setCallback(RouterCallback callback) {
        this.callback = callback;
    }

    public void setAllSync(int allSync) {
        this.allSync = allSync;
    }

    public void setBSync(int bSync) {
        this.bSync = bSync;
    }

    public void setFrontSync(int frontSync) {
        this.frontSync = frontSync;
    }

    public void setRearSync(int rearSync) {
        this.rearSync = rearSync;
    }

    public void setSwSync(int swSync) {
        this.swSync = swSync;
    }

    /**
     * Copies only the level part of the source's level parameter onto the target, and the target
     * keeps its own flag (see copyChannelValue).
     */
    public void syncChannel(int source, int target) {
        this.copyChannelValue(ChannelIds.level[source], ChannelIds.level[target]);
    }

    /**
     * Re-reads level, phase, mute flag and route for every channel in use and pushes them to the
     * strips, then redraws the selection. The stereo-bridge toggle schedules this 1000 ms after a
     * change.
     */
    public void refreshAll() {
        for(int channel = 0; channel < ChannelConfig.channelCount; ++channel) {
            this.refreshChannelLevel(channel);
            this.refreshDelay(channel);
            this.refreshVolume(channel);
            this.refreshRouting(channel);
        }

        this.refreshSelection();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_output, group, false);
        this.initViews(view);
        return view;
    }

    /**
     * Copies the source channel's level onto each channel listed in ChannelConfig.groupChannels,
     * skipping the entry equal to source so a channel is never copied onto itself.
     */
    public void applyAll(int source) {
        for(int index = 0; index < ChannelConfig.groupChannels.length; ++index) {
            if(source != ChannelConfig.groupChannels[index]) {
                this.syncChannel(source, ChannelConfig.groupChannels[index]);
            }
        }

    }

    /**
     * Needed before refreshAll or any edit, since all reads go through service.getParam.
     */
    public void setService(BTService service) {
        this.service = service;
    }

    /**
     * Turns the link toggle off, sets link mode 0 and re-enables the router button on every strip
     * in use, undoing what a link choice in the dialog disables.
     */
    public void resetLinks() {
        this.linkButton.setChecked(false);
        DspSlot.setLinkMode(0);

        for(int channel = 0; channel < ChannelConfig.channelCount; ++channel) {
            this.channelViews[channel].setRouterEnabled(true);
        }

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if(view == linkButton) {
                // The toggle has already flipped when onClick runs, so isChecked true means the
                // user is switching link on. It is set back to off and only becomes checked once a
                // direction is picked in onItemSelected mode 1.
                if(linkButton.isChecked()) {
                    linkButton.setChecked(false);
                    showRouterDialog(1);
                } else {
                    resetLinks();
                }
            } else if(view == stereoBridgeButton) {
                if(stereoBridgeButton.isChecked()) {
                    ChannelConfig.stereoBridge = 1;
                } else {
                    ChannelConfig.stereoBridge = 0;
                }

                // The new bridge state goes out on address 4000 before any channel level is
                // touched.
                callback.onValueChanged(4000, ChannelConfig.stereoBridge);
                // With the bridge on, channel 9's level parameter gets channel 8's whole value,
                // flag included. With it off, the service restores channel 9 after 500 ms.
                if(ChannelConfig.stereoBridge == 1) {
                    int value = service.getParam(ChannelIds.level[8]);
                    service.setParam(ChannelIds.level[9], value);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            service.restoreParam(ChannelIds.level[9]);
                        }
                    }, 500L);
                }

                // The redraw at 1000 ms runs after the 500 ms restore, so the strips show the
                // restored value.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        refreshAll();
                    }
                }, 1000L);
            }

        }
    };

    /**
     * Each strip callback marks its strip as selected, writes the edited channel, then calls
     * applyChannelValue with a type code: 0 for phase, 1 for level, 2 for mute.
     */
    OutputChannelListener channelListener = new OutputChannelListener() {

        @Override
        public void onPhaseChanged(int num, boolean state) {
            selectedChannel = num;
            refreshSelection();
            setPhaseInverted(num, state);
            // setPhaseInverted writes this channel. The encoded flag passed on here only reaches
            // the partner, group and linked channels.
            applyChannelValue(num, 0, DspUtils.encodeFlag(state), false);
        }

        @Override
        public void onVolumeChanged(int num, int value) {
            selectedChannel = num;
            refreshSelection();
            // Positive levels are stored with an offset of 40
            int level = value > 0 ? value + 40 : value;
            int address = ChannelIds.level[selectedChannel];
            // Takes the mute flag from the stored value so a level change never alters mute. For
            // example, moving the slider to 5 stores level 45 with the old flag.
            int current = service.getParam(address);
            boolean flag = DspUtils.unpackFlag(current);
            int packed = DspUtils.packLevel(flag, level);
            callback.onValueChanged(address, packed);
            // The strip's seekbar and - / + step from the same level
            refreshChannelLevel(selectedChannel);
            // Every other channel reached from here receives only the level part and keeps its own
            // mute flag.
            applyChannelValue(selectedChannel, 1, packed, false);
        }

        @Override
        public void onMuteChanged(int num, boolean state) {
            selectedChannel = num;
            refreshSelection();
            // Mute lives as the flag inside the level parameter. The value argument is 0 and the
            // state travels in flag. Only sendChannelStatus acts on type 2, so the partner and
            // group channels are not muted along with this one.
            setMuteFlag(num, state);
            applyChannelValue(num, 2, 0, state);
        }

        @Override
        public void onRouterClicked(int num) {
            selectedChannel = num;
            refreshSelection();
            showRouterDialog(0);
        }

    };

    /**
     * The dialog calls onPrepareItems to fill itself and onItemSelected with the chosen index. In
     * mode 0 that index is the route number, and in mode 1 it is the link option.
     */
    ChoiceDialogListener dialogListener = new ChoiceDialogListener() {
        @Override
        public void onPrepareItems() {
            switch(dialogMode) {
                case 0:
                    // Indexed by route number: 1 means selectable and 0 means greyed out. Routes
                    // are expected in 0..31, and a stored route of 0 never blocks anything because
                    // of the used != 0 check.
                    int[] available = new int[32];

                    for(int route = 0; route < 32; ++route) {
                        available[route] = 1;
                    }

                    // Routes already taken by other channels, and routes that conflict with them, become unavailable
                    for(int channel = 0; channel < ChannelConfig.channelCount; ++channel) {
                        if(selectedChannel != channel) {
                            int used = service.getParam(ChannelIds.router[channel]);
                            if(used != 0) {
                                available[used] = 0;
                            }

                            // A route used by another channel also blocks the routes it overlaps,
                            // in both directions. For example, if another channel uses route 1,
                            // routes 1, 4 and 6 are disabled; if it uses route 4, routes 1, 2, 4
                            // and 6 are disabled. Routes 7-12 repeat the 1-6 pattern shifted by
                            // six, and 18-22 repeat 13-17 shifted by five. Routes 23-26 block only
                            // themselves, 27 or 28 blocks 29, and 29 blocks 27 and 28.
                            switch(used) {
                                case 1:
                                    available[4] = 0;
                                    available[6] = 0;
                                    break;
                                case 2:
                                    available[4] = 0;
                                    available[5] = 0;
                                    available[6] = 0;
                                    break;
                                case 3:
                                    available[5] = 0;
                                    available[6] = 0;
                                    break;
                                case 4:
                                    available[1] = 0;
                                    available[2] = 0;
                                    available[6] = 0;
                                    break;
                                case 5:
                                    available[3] = 0;
                                    available[2] = 0;
                                    available[6] = 0;
                                    break;
                                case 6:
                                    available[1] = 0;
                                    available[2] = 0;
                                    available[3] = 0;
                                    available[4] = 0;
                                    available[5] = 0;
                                    break;
                                case 7:
                                    available[10] = 0;
                                    available[12] = 0;
                                    break;
                                case 8:
                                    available[10] = 0;
                                    available[11] = 0;
                                    available[12] = 0;
                                    break;
                                case 9:
                                    available[11] = 0;
                                    available[12] = 0;
                                    break;
                                case 10:
                                    available[7] = 0;
                                    available[8] = 0;
                                    available[12] = 0;
                                    break;
                                case 11:
                                    available[9] = 0;
                                    available[8] = 0;
                                    available[12] = 0;
                                    break;
                                case 12:
                                    available[7] = 0;
                                    available[8] = 0;
                                    available[9] = 0;
                                    available[10] = 0;
                                    available[11] = 0;
                                    break;
                                case 13:
                                    available[13] = 0;
                                    available[17] = 0;
                                    break;
                                case 14:
                                    available[14] = 0;
                                    available[15] = 0;
                                    available[17] = 0;
                                    break;
                                case 15:
                                case 16:
                                    available[16] = 0;
                                    available[15] = 0;
                                    available[17] = 0;
                                    break;
                                case 17:
                                    available[13] = 0;
                                    available[14] = 0;
                                    available[16] = 0;
                                    available[15] = 0;
                                    available[17] = 0;
                                    break;
                                case 18:
                                    available[18] = 0;
                                    available[22] = 0;
                                    break;
                                case 19:
                                    available[19] = 0;
                                    available[20] = 0;
                                    available[22] = 0;
                                    break;
                                case 20:
                                case 21:
                                    available[21] = 0;
                                    available[20] = 0;
                                    available[22] = 0;
                                    break;
                                case 22:
                                    available[18] = 0;
                                    available[19] = 0;
                                    available[21] = 0;
                                    available[20] = 0;
                                    available[22] = 0;
                                    break;
                                case 23:
                                    available[23] = 0;
                                    break;
                                case 24:
                                    available[24] = 0;
                                    break;
                                case 25:
                                    available[25] = 0;
                                    break;
                                case 26:
                                    available[26] = 0;
                                    break;
                                case 27:
                                case 28:
                                    available[29] = 0;
                                    break;
                                case 29:
                                    available[27] = 0;
                                    available[28] = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // The title is the selected channel's entry in track_title followed by the
                    // router title string.
                    routerDialog.setTitle(getResources().getStringArray(R.array.track_title)[selectedChannel] + getResources().getString(R.string.ch_router_title));

                    // ch_router_item must have no more than 32 entries, or available[item] runs
                    // past the array.
                    for(int item = 0; item < getResources().getStringArray(R.array.ch_router_item).length; ++item) {
                        boolean enabled = false;
                        if(available[item] == 1) {
                            enabled = true;
                        } else {
                            enabled = false;
                        }

                        // Some items start a new section with its own header
                        switch(item) {
                            // Items 1, 13, 23, 27 and 30 open sections headed by the front, rear,
                            // center, subwoofer and surround strings; every other item is a plain
                            // check item.
                            case 1:
                                routerDialog.addGroupItem(item, getResources().getStringArray(R.array.ch_router_item)[item], getResources().getString(R.string.ch_router_front), enabled);
                                break;
                            case 13:
                                routerDialog.addGroupItem(item, getResources().getStringArray(R.array.ch_router_item)[item], getResources().getString(R.string.ch_router_rear), enabled);
                                break;
                            case 23:
                                routerDialog.addGroupItem(item, getResources().getStringArray(R.array.ch_router_item)[item], getResources().getString(R.string.ch_router_center), enabled);
                                break;
                            case 27:
                                routerDialog.addGroupItem(item, getResources().getStringArray(R.array.ch_router_item)[item], getResources().getString(R.string.ch_router_subwoofer), enabled);
                                break;
                            case 30:
                                routerDialog.addGroupItem(item, getResources().getStringArray(R.array.ch_router_item)[item], getResources().getString(R.string.ch_router_surround), enabled);
                                break;
                            default:
                                routerDialog.addCheckItem(item, getResources().getStringArray(R.array.ch_router_item)[item], enabled, true);
                        }
                    }
                    break;
                case 1:
                    // Option 0 is labelled by link_l_to_r and option 1 by link_r_to_l;
                    // onItemSelected maps them to link modes 1 and 2.
                    routerDialog.setTitle(getResources().getString(R.string.link_title));
                    routerDialog.addOption(0, getResources().getString(R.string.link_l_to_r));
                    routerDialog.addOption(1, getResources().getString(R.string.link_r_to_l));
            }

        }

        @Override
        public void onItemSelected(int num) {
            switch(dialogMode) {
                case 0:
                    // setChannelUpdating(true) is called before this channel's burst of writes,
                    // and setChannelUpdating(false) after the last one.
                    service.setChannelUpdating(selectedChannel, true);
                    callback.onValueChanged(ChannelIds.router[selectedChannel], num);
                    // The crossover is reset for the new route. High- and low-pass frequencies
                    // come from per-route default tables indexed by num and converted with
                    // toFreqCode, and the two filter types are set to the fixed codes 9 and 8.
                    int highPass = DspUtils.toFreqCode(DspUtils.defaultHighPass[num]);
                    callback.onValueChanged(ChannelIds.highPassFreq[selectedChannel], highPass);
                    int lowPass = DspUtils.toFreqCode(DspUtils.defaultLowPass[num]);
                    callback.onValueChanged(ChannelIds.lowPassFreq[selectedChannel], lowPass);
                    callback.onValueChanged(ChannelIds.highPassType[selectedChannel], 9);
                    callback.onValueChanged(ChannelIds.lowPassType[selectedChannel], 8);
                    // For routes 23 to 26, the channel's mixer row is rewritten. Its 14 inputs sit
                    // at mixerIds[channel * 14 + input], so channel 2 uses entries 28 to 41.
                    // Inputs 0, 1, 10, 11, 12 and 13 get 50 << 8 | 1, which is 12801, and the rest
                    // get 0.
                    if(num == 23 || num == 24 || num == 25 || num == 26) {
                        int[] activeInputs = new int[]{0, 1, 10, 11, 12, 13};

                        for(int input = 0; input < 14; ++input) {
                            boolean active = false;

                            for(int index = 0; index < activeInputs.length; ++index) {
                                if(input == activeInputs[index]) {
                                    active = true;
                                    break;
                                }
                            }

                            int address = ChannelIds.mixerIds[selectedChannel * 14 + input];
                            if(active) {
                                callback.onValueChanged(address, 50 << 8 | 1);
                            } else {
                                callback.onValueChanged(address, 0);
                            }
                        }
                    }

                    service.setChannelUpdating(selectedChannel, false);
                    // Only the routing is redrawn; the new filter and mixer values are not shown
                    // on the strip.
                    refreshRouting(selectedChannel);
                    break;
                case 1:
                    // A direction was picked, so the toggle is now checked. Option 0 sets link
                    // mode 1 and option 1 sets mode 2; any other index leaves the mode unchanged.
                    linkButton.setChecked(true);
                    switch(num) {
                        case 0:
                            DspSlot.setLinkMode(1);
                            break;
                        case 1:
                            DspSlot.setLinkMode(2);
                    }

                    // While linked, the router button stays disabled on every strip until
                    // resetLinks re-enables it. Then onSyncAll is requested.
                    for(int channel = 0; channel < ChannelConfig.channelCount; ++channel) {
                        channelViews[channel].setRouterEnabled(false);
                    }

                    callback.onSyncAll();
            }

            // The dialog is dismissed and dropped after any choice, so showRouterDialog builds a
            // new one next time.
            dismissRouterDialog();
        }

    };

    /**
     * When allSync is nonzero, writes phase (type 0) or level (type 1) to every group channel
     * except the originating one, and refreshes each target. For levels, each target keeps its own
     * mute flag. Type 2 is ignored.
     */
    private void propagateChannelValue(int channel, int type, int value) {
        if(allSync != 0) {
            for(int index = 0; index < ChannelConfig.groupChannels.length; ++index) {
                if(channel != ChannelConfig.groupChannels[index]) {
                    int target = ChannelConfig.groupChannels[index];
                    if(type == 0) {
                        int phaseAddress = ChannelIds.phase[target];
                        this.callback.onValueChanged(phaseAddress, value);
                        this.refreshDelay(target);
                    } else if(type == 1) {
                        int levelAddress = ChannelIds.level[target];
                        int current = this.service.getParam(levelAddress);
                        value = DspUtils.unpackLevel(value);
                        boolean flag = DspUtils.unpackFlag(current);
                        int packed = DspUtils.packLevel(flag, value);
                        this.callback.onValueChanged(levelAddress, packed);
                        this.refreshChannelLevel(target);
                    }
                }
            }
        }

    }

    private void applyChannelValue(int channel, int type, int value, boolean flag) {
        int partner = -1;
        // The edited channel is written by the caller, not here. For example, editing channel 3
        // with rearSync set also writes channel 2, and with rearSync at 0 no partner is chosen.
        switch(channel) {
            case 0:
                if(this.frontSync != 0) {
                    partner = 1;
                }
                break;
            case 1:
                if(this.frontSync != 0) {
                    partner = 0;
                }
                break;
            case 2:
                if(this.rearSync != 0) {
                    partner = 3;
                }
                break;
            case 3:
                if(this.rearSync != 0) {
                    partner = 2;
                }
                break;
            case 4:
                if(this.swSync != 0) {
                    partner = 5;
                }
                break;
            case 5:
                if(this.swSync != 0) {
                    partner = 4;
                }
                break;
            case 6:
                if(this.bSync != 0) {
                    partner = 7;
                }
                break;
            case 7:
                if(this.bSync != 0) {
                    partner = 6;
                }
        }

        if(partner != -1) {
            if(type == 0) {
                int phaseAddress = ChannelIds.phase[partner];
                this.callback.onValueChanged(phaseAddress, value);
                this.refreshDelay(partner);
            } else if(type == 1) {
                int levelAddress = ChannelIds.level[partner];
                int current = this.service.getParam(levelAddress);
                // For levels, value is replaced here by its unpacked level, and the group and link
                // steps below receive that replaced value.
                value = DspUtils.unpackLevel(value);
                boolean currentFlag = DspUtils.unpackFlag(current);
                int packed = DspUtils.packLevel(currentFlag, value);
                this.callback.onValueChanged(levelAddress, packed);
                this.refreshChannelLevel(partner);
            }
        }

        // Channels 4 and 5 are never propagated to the group channels, whatever allSync holds.
        if(channel != 4 && channel != 5) {
            this.propagateChannelValue(channel, type, value);
        }

        this.sendChannelStatus(channel, type, value, flag);
    }

    /**
     * Reverses the +40 offset that onVolumeChanged applies. A stored 45 shows as 5, while stored
     * levels of 40 and below are shown unchanged.
     */
    private void refreshChannelLevel(int channel) {
        int current = this.service.getParam(ChannelIds.level[channel]);
        int level = DspUtils.unpackLevel(current);
        if(level > 40) {
            level -= 40;
        }

        this.channelViews[channel].setVolume(level);
    }

    /**
     * Highlights only the selected strip, plus its linked channel when link mode is active and the
     * service reports one (-1 means none).
     */
    private void refreshSelection() {
        for(int channel = 0; channel < ChannelConfig.channelCount; ++channel) {
            this.channelViews[channel].setSelected(false);
        }

        this.channelViews[this.selectedChannel].setSelected(true);
        if(DspSlot.isLinkActive()) {
            int linked = this.service.getLinkedChannel(this.selectedChannel);
            if(linked != -1) {
                this.channelViews[linked].setSelected(true);
            }
        }

    }

    /**
     * Reads the phase parameter and shows its decoded flag on the strip.
     */
    private void refreshDelay(int channel) {
        int current = this.service.getParam(ChannelIds.phase[channel]);
        this.channelViews[channel].setPhase(DspUtils.decodeFlag(current));
    }

    /**
     * Mute state comes from the flag packed inside the level parameter, not from a separate
     * address.
     */
    private void refreshVolume(int channel) {
        int current = this.service.getParam(ChannelIds.level[channel]);
        this.channelViews[channel].setMuted(DspUtils.unpackFlag(current));
    }

    private void refreshRouting(int channel) {
        int route = this.service.getParam(ChannelIds.router[channel]);
        this.channelViews[channel].setRouter(route);
    }

    /**
     * Combines the source's level with the target's current flag. For example, copying a source at
     * level 45 onto a muted target leaves the target muted at 45.
     */
    private void copyChannelValue(int sourceAddress, int targetAddress) {
        int source = this.service.getParam(sourceAddress);
        int target = this.service.getParam(targetAddress);
        int level = DspUtils.unpackLevel(source);
        int packed = DspUtils.packLevel(DspUtils.unpackFlag(target), level);
        this.callback.onValueChanged(targetAddress, packed);
    }

    /**
     * Creates all 16 strips whatever channelCount is, and adds them in one child transaction.
     * commit is asynchronous, so the strip views may not exist yet when this returns.
     */
    private void initViews(View view) {
        this.groupLayouts = new LinearLayout[8];

        int index;
        for(index = 0; index < 8; ++index) {
            this.groupLayouts[index] = view.findViewById(GROUP_IDS[index]);
        }

        this.channelViews = new OutputChannelFragment[16];

        for(index = 0; index < 16; ++index) {
            this.channelViews[index] = new OutputChannelFragment(index);
            this.channelViews[index].setListener(this.channelListener);
        }

        FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();

        for(int channel = 0; channel < 16; ++channel) {
            transaction.add(CHANNEL_IDS[channel], this.channelViews[channel]);
        }

        transaction.commit();

        // Hide the groups beyond the channels in use
        for(index = ChannelConfig.channelCount / 2; index < 8; ++index) {
            // With channelCount 8, groups 4 to 7 are hidden; with 16, none are.
            this.groupLayouts[index].setVisibility(View.GONE);
        }

        this.linkButton = view.findViewById(R.id.btn_link);
        this.linkButton.setOnClickListener(this.clickListener);
        this.stereoBridgeButton = view.findViewById(R.id.btn_stereo_bridge);
        this.stereoBridgeButton.setOnClickListener(this.clickListener);
    }

    /**
     * Mirrors an edit onto the linked channel when link mode is on. Unlike the partner and group
     * steps, it also handles type 2, applying the new mute flag while keeping the linked channel's
     * own level.
     */
    private void sendChannelStatus(int channel, int type, int value, boolean flag) {
        if(DspSlot.isLinkActive()) {
            int linked = this.service.getLinkedChannel(channel);
            if(linked != -1) {
                if(type == 0) {
                    int phaseAddress = ChannelIds.phase[linked];
                    this.callback.onValueChanged(phaseAddress, value);
                    this.refreshDelay(linked);
                } else if(type == 1) {
                    int levelAddress = ChannelIds.level[linked];
                    int current = this.service.getParam(levelAddress);
                    value = DspUtils.unpackLevel(value);
                    boolean currentFlag = DspUtils.unpackFlag(current);
                    int packed = DspUtils.packLevel(currentFlag, value);
                    this.callback.onValueChanged(levelAddress, packed);
                    this.refreshChannelLevel(linked);
                } else if(type == 2) {
                    int levelAddress = ChannelIds.level[linked];
                    int current = this.service.getParam(levelAddress);
                    current = DspUtils.unpackLevel(current);
                    int packed = DspUtils.packLevel(flag, current);
                    this.callback.onValueChanged(levelAddress, packed);
                    this.refreshVolume(linked);
                }
            }
        }

    }

    private void showRouterDialog(int mode) {
        // The mode is set before showing because onPrepareItems reads dialogMode to build the
        // items.
        this.dialogMode = mode;
        if(this.routerDialog == null) {
            this.routerDialog = new ChoiceDialog();
            this.routerDialog.setListener(this.dialogListener);
        }

        // Skips show when the dialog is already added, so the same fragment is never added twice.
        if(!this.routerDialog.isAdded()) {
            this.routerDialog.show(this.getFragmentManager(), "dialog_style");
        }

    }

    private void dismissRouterDialog() {
        if(this.routerDialog != null) {
            // Dismissal goes through even if the fragment's state has already been saved.
            this.routerDialog.dismissAllowingStateLoss();
            this.routerDialog = null;
        }

    }

    /**
     * Writes only the edited channel's phase; the fan-out to other channels happens in
     * applyChannelValue.
     */
    private void setPhaseInverted(int channel, boolean inverted) {
        int address = ChannelIds.phase[channel];
        int value = DspUtils.encodeFlag(inverted);
        this.callback.onValueChanged(address, value);
    }

    /**
     * Rewrites the channel's level parameter with its current level and the new mute flag.
     */
    private void setMuteFlag(int channel, boolean muted) {
        int address = ChannelIds.level[channel];
        int current = this.service.getParam(address);
        current = DspUtils.unpackLevel(current);
        int packed = DspUtils.packLevel(muted, current);
        this.callback.onValueChanged(address, packed);
    }
}

/*
 * Hosts the DSP control screens: onCreate adds eight fragments, switchUI shows one page at a time
 * by showing and hiding them, and the parameter changes from the fragment listeners are passed on
 * to the bound BTService. Once a device is connected and loadDeviceSettings has run, a background
 * TimerThread posts message 0 to uiHandler each second, and pollDeviceState reads the two input
 * parameters, enforces the rule that inputs 2, 5, 6 and 7 cannot be used on both outputs, and
 * drives the media list for input 7. BTService callbacks report connection, download, preset and
 * media events, and they update fields such as inputMode, inputMode2, mediaAvailable,
 * trackListLoaded and currentCluster. The poll and the music player listener read those same
 * fields. The service must be bound before any fragment callback or poll runs, because nearly
 * every path calls btService directly.
 */
package com.bravevel.nakamichi_application_660a.activity;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;

import app.dsp.core.a2dp.A2dpListener;
import app.dsp.core.a2dp.A2dpManager;
import app.dsp.core.config.ChannelConfig;
import app.dsp.core.config.ChannelIds;
import app.dsp.core.dialog.ChoiceDialog;
import app.dsp.core.dialog.ChoiceDialogListener;
import app.dsp.core.dialog.LocationDialogListener;
import app.dsp.core.dialog.LocationSettingsDialog;
import app.dsp.core.dialog.MessageDialog;
import app.dsp.core.dialog.MessageDialogListener;
import app.dsp.core.dialog.ProgressDialog;
import app.router.EqualizerFragment;
import app.router.EqualizerListener;
import app.router.GeneralControlListener;
import app.router.GeneralFragment;
import app.router.MainFragment;
import app.router.MainListener;
import app.router.MixerController;
import app.router.MixerFragment;
import app.router.PresetFragment;
import app.router.PresetListener;
import app.router.RouterCallback;
import app.router.RouterFragment;
import app.router.TitleBarFragment;
import app.router.TitleBarListener;
import app.musicplayer.fragment.MusicPlayerFragment;
import app.musicplayer.fragment.MusicPlayerListener;
import app.dsp.core.permission.PermissionHelper;
import app.dsp.core.permission.PermissionListener;
import app.dsp.core.util.ActivityInitializer;
import app.dsp.core.util.DspUtils;
import app.dsp.core.util.Logger;
import app.dsp.core.util.Preferences;
import app.dsp.core.util.ToastHelper;

import com.tencent.bugly.crashreport.CrashReport;
import com.bravevel.nakamichi_application_660a.R;
import com.bravevel.nakamichi_application_660a.music.AudioPlayService;
import com.bravevel.nakamichi_application_660a.service.BTService;
import com.bravevel.nakamichi_application_660a.service.BTServiceCallback;
import com.bravevel.nakamichi_application_660a.service.DspSlot;
import com.bravevel.nakamichi_application_660a.service.MusicFileOperator;
import com.bravevel.nakamichi_application_660a.service.MusicFolderInfo;
import com.bravevel.nakamichi_application_660a.service.MusicTrackInfo;

public class MainActivity extends Activity {

    private TitleBarFragment titleBarFragment;
    private MainFragment mainFragment;
    private RouterFragment outputFragment;
    private GeneralFragment generalFragment;
    private EqualizerFragment eqFragment;
    private PresetFragment presetFragment;
    private MixerFragment mixerFragment;
    private MusicPlayerFragment musicPlayerFragment;

    private PermissionHelper permissionHelper;
    private ToastHelper toastHelper;
    private BluetoothHelper bluetoothHelper;
    private AudioServiceHelper audioServiceHelper;
    private A2dpManager a2dpManager;
    private TimerThread timerThread;

    private LocationSettingsDialog locationDialog;
    private ProgressDialog progressDialog;
    private ChoiceDialog multiChoiceDialog;
    private MessageDialog messageDialog;

    private BTService btService;
    private AudioPlayService audioPlayService;

    /**
     * The visible page, as switchUI maps it: 0 output, 1 general, 2 EQ, 3 preset, 4 mixer, 5 music
     * player, 6 main. lastMode is the page switchUI last applied. Both start at 6, so the first
     * switchUI call, from onServiceConnected, takes the branch that hides every page but the main
     * one.
     */
    private int mode = 6;
    private int lastMode = 6;
    /**
     * Call mode as the UI counts it, from 1. The device counts from 0: loadCallMode gets
     * callingMode - 1, and onCallModeSaved adds 1 back. loadDeviceSettings forces values of 0 or
     * above 6 to 1.
     */
    private int callingMode = 1;
    /**
     * inputMode is output 1's input, the low four bits of parameter 4020, and inputMode2 is output
     * 2's input from 4021, where 0 means off. The last* pair holds the values the UI last acted
     * on, so each change is handled once. savedInputMode2 keeps a second input that a clash
     * cleared, so it can be put back later.
     */
    private int inputMode = 2;
    private int lastInputMode = 2;
    private int inputMode2 = 0;
    private int lastInputMode2 = 0;
    private int savedInputMode2 = 0;
    /**
     * Which output the input dialog edits. Value 0 writes parameter 4006, and any other value
     * writes 4021. onItemSelected also treats only value 1 as the output that gets the extra OFF
     * item.
     */
    private int sourceIndex;
    /**
     * trackCount is the 1-based play position and trackTotal the track count, both from
     * onTrackPositionUpdate. They stand in for the playing index when the current cluster matches
     * no known track, and they drive the 3000-track cap.
     */
    private int trackCount;
    private int trackTotal;
    /**
     * Cluster last reported by onClusterUpdate, reset to 0 by loadDeviceSettings. The track lists
     * compare it with each track's cluster to find the playing row.
     */
    private int currentCluster;
    /**
     * Number of poll ticks on which pollInputState skips reading the cached inputs after the app
     * writes an input. The requests are still sent on those ticks, so reading resumes once fresh
     * answers have had one or two seconds to arrive.
     */
    private int inputSyncCount;
    /**
     * folderIndex is the folder whose tracks the list shows in list mode 1. trackIndex is the row
     * last picked in that list, relative to the folder's first track.
     */
    private int folderIndex;
    private int trackIndex;
    /**
     * pendingCounter counts media-state updates after media appears. folderRefreshCounter counts
     * poll ticks spent in folder-list mode.
     */
    private int pendingCounter = 0;
    private int folderRefreshCounter = 0;
    /**
     * mediaAvailable mirrors the last hasMedia result seen by checkMediaSource or
     * loadDeviceSettings. trackListLoaded is set once the full folder and track info has been
     * loaded from the device or recovered from storage.
     */
    private boolean mediaAvailable = false;
    private boolean trackListLoaded = false;
    /**
     * Set in handleStop and cleared in handleResume. While it is set, showProgressDialog does
     * nothing, so no dialog fragment is added after the activity stops.
     */
    private boolean paused;
    /**
     * Asks the next handlePendingRefresh to rebuild the music list. That method clears the flag
     * even when the music page is not shown.
     */
    private boolean refreshRequested = false;
    private boolean callModeConfirmed;
    /**
     * pendingSourceSwitch holds the refresh back for a few media updates after media appears.
     * callModeConfirmed is set when the device confirms a call mode.
     */
    private boolean pendingSourceSwitch = false;
    /**
     * Loop condition for TimerThread. It is written on the UI thread and read on the timer thread.
     */
    private boolean timerRunning;
    /**
     * reloadPending is set by startMusicPlayerReload and clearPending by startFolderReload. The
     * next onTrackId3Update checks reloadPending first and finishes that kind of reload. While
     * either is set, onClusterUpdate sends no extra folder requests.
     */
    private boolean reloadPending = false;
    private boolean clearPending = false;

    /**
     * Created while the activity is constructed on the main thread, so the handler uses the main
     * looper. Messages sent from TimerThread therefore run pollDeviceState on the UI thread, where
     * the fragments can be touched.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    pollDeviceState();
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Called from TimerThread once a second. Each call takes a fresh message from the pool.
     */
    private synchronized void sendUiMessage(int code) {
        Message msg = Message.obtain();
        msg.what = code;
        uiHandler.sendMessage(msg);
    }

    /**
     * One poll tick. The inputs are read first, so checkFolderRefresh and handlePendingRefresh see
     * this tick's inputs and any refresh request raised by an input change in the same tick.
     * Nothing runs while the link is down.
     */
    private void pollDeviceState() {
        if (!btService.isConnected()) {
            return;
        }
        pollInputState();
        checkFolderRefresh();
        handlePendingRefresh();
    }

    /**
     * Acts on the cached values first and requests new ones at the end, so each tick uses the
     * device's answer to the previous tick's request. While inputSyncCount is above 0, one tick is
     * used up and the cached values are not read, but new values are still requested.
     */
    private void pollInputState() {
        if (inputSyncCount > 0) {
            inputSyncCount--;
        } else {
            // Only the low four bits hold the input. A result of 0 leaves every input field and
            // every fragment as it was.
            int val = btService.getParam(4020) & 0x0f;
            if (val > 0) {
                inputMode = val;
                inputMode2 = btService.getParam(4021);
                Logger.log("MainActivity", "inputVal: " + inputMode + " inputVal_1: " + inputMode2);
                // inputs 2, 5, 6 and 7 cannot be selected on both outputs at once
                if ((inputMode == 2 || inputMode == 5 || inputMode == 6 || inputMode == 7)
                        && (inputMode2 == 2 || inputMode2 == 5 || inputMode2 == 6 || inputMode2 == 7)) {
                    // Example: output 1 reads 7 and output 2 reads 5. Then 5 is kept in
                    // savedInputMode2, output 2 is cleared to 0 here, and 0 is stored for
                    // parameter 4021 through putParam.
                    savedInputMode2 = inputMode2;
                    inputMode2 = 0;
                    btService.putParam(4021, 0);
                }
                // Example of the restore: lastInputMode was 7, inputMode is now 3 and inputMode2
                // is still 0. Output 2 gets the saved 5 back and savedInputMode2 is reset to 0, so
                // the same clash is not restored twice.
                if (inputMode != lastInputMode) {
                    if (lastInputMode == 2 || lastInputMode == 5 || lastInputMode == 6 || lastInputMode == 7) {
                        // Only a second input still cleared gets the stored one back, once.
                        if (inputMode2 == 0 && inputMode != 2 && inputMode != 5 && inputMode != 6 && inputMode != 7) {
                            inputMode2 = savedInputMode2;
                            btService.putParam(4021, savedInputMode2);
                            savedInputMode2 = 0;
                        }
                    }
                }
                titleBarFragment.setInput(inputMode);
                mainFragment.setInput(inputMode);
                mainFragment.setSecondInput(inputMode2);
                // Runs once per change of either input. Leaving input 7 while input 2 was not in
                // use stops playback on the device. Moving to input 2 connects A2DP if needed.
                // Moving to input 7 with media present raises refreshRequested, which
                // handlePendingRefresh acts on later in this same tick.
                if (inputMode != lastInputMode || inputMode2 != lastInputMode2) {
                    // Example: last inputs 7 and 0, now 3 and 0. Neither old input was 2 and one
                    // was 7, so device playback is turned off and any progress dialog is closed.
                    if (lastInputMode != 2 && lastInputMode2 != 2
                            && (lastInputMode == 7 || lastInputMode2 == 7)) {
                        btService.setMusicPlayEnabled(false);
                        dismissProgressDialog();
                    }
                    musicPlayerFragment.setMainInput(inputMode);
                    musicPlayerFragment.setSubInput(inputMode2);
                    if (inputMode == 2 || inputMode2 == 2) {
                        if (!a2dpManager.isConnected()) {
                            a2dpManager.connect();
                        }
                    } else {
                        if (inputMode == 7 || inputMode2 == 7) {
                            if (mediaAvailable) {
                                refreshRequested = true;
                                btService.setMusicPlayEnabled(true);
                                pendingSourceSwitch = false;
                                pendingCounter = 0;
                            }
                        }
                    }
                    // The last* values are updated only inside the change branch, so the checks
                    // above compare against the state the UI last handled.
                    lastInputMode = inputMode;
                    lastInputMode2 = inputMode2;
                }
            }
        }
        // The requests go out on every tick, including skipped ones and ticks where 4020 read 0.
        // This keeps the cache fresh for the next tick.
        btService.requestParam(4020);
        btService.requestParam(4021);
    }

    /**
     * With input 7 and media present, each tick in folder-list mode counts up. On the sixth tick
     * the count passes 5, resets, and the list switches to the playing folder's tracks. That is
     * about six seconds, because a tick is one second. Touching the list (onPlayListItemTouch) or
     * being in track mode resets the count.
     */
    private void checkFolderRefresh() {
        if ((inputMode == 7 || inputMode2 == 7) && mediaAvailable) {
            if (musicPlayerFragment.getListMode() == 0) {
                folderRefreshCounter++;
                if (folderRefreshCounter > 5) {
                    folderRefreshCounter = 0;
                    // A negative result means the playing cluster is not in any known folder yet,
                    // so the folder list stays shown.
                    int playingFolder = btService.getFolderIndexOfCluster(currentCluster);
                    if (playingFolder >= 0) {
                        showFolderTracks(playingFolder);
                    }
                }
            } else {
                if (musicPlayerFragment.getListMode() == 1) {
                    resetFolderCounter();
                }
            }
        }
    }

    private void resetFolderCounter() {
        folderRefreshCounter = 0;
    }

    /**
     * Consumes a refresh request. The flag is cleared before the page check, so a request raised
     * while another page is shown is dropped; switchUI's case 5 does the same rebuild when the
     * music page opens.
     */
    private void handlePendingRefresh() {
        if (!refreshRequested) {
            return;
        }
        refreshRequested = false;
        if (mode != 5) {
            return;
        }
        if (inputMode == 7 || inputMode2 == 7) {
            if (mediaAvailable) {
                // Without a loaded list, a full reload starts. With one loaded, folder info is
                // requested, and one second later the list shows the playing folder's tracks, or
                // the folder list when the playing cluster has no folder.
                if (!trackListLoaded) {
                    startMusicPlayerReload();
                    showProgressDialog(getResources().getString(R.string.folder_info_updating));
                } else {
                    btService.requestFolderInfo();
                    // Runs one second after requestFolderInfo, once its answer can have arrived,
                    // and only then looks up the folder of currentCluster.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int folder = btService.getFolderIndexOfCluster(currentCluster);
                            if (folder >= 0) {
                                showFolderTracks(folder);
                            } else {
                                musicPlayerFragment.setListTitle(0,
                                    getResources().getString(R.string.folder_list));
                                musicPlayerFragment.clearList();
                                musicPlayerFragment.clearPlayingItem();
                                refreshFolderList();
                            }
                        }
                    }, 1000L);
                }
            }
        }
    }

    /**
     * Called for each media-state update while connected. The update that first sees media counts
     * as update 1. The counter reaches 3 on the third update, which passes the "> 2" test and
     * raises a refresh if input 7 is in use. Losing media clears the loaded flag and the device's
     * cached music info.
     */
    private void checkMediaSource() {
        if (btService.hasMedia()) {
            if (!mediaAvailable) {
                mediaAvailable = true;
                pendingSourceSwitch = true;
                pendingCounter = 0;
            }
            if (pendingSourceSwitch) {
                pendingCounter++;
                if (pendingCounter > 2) {
                    pendingCounter = 0;
                    pendingSourceSwitch = false;
                    if (inputMode == 7 || inputMode2 == 7) {
                        refreshRequested = true;
                    }
                }
            }
        } else {
            if (mediaAvailable) {
                mediaAvailable = false;
                trackListLoaded = false;
                pendingSourceSwitch = false;
                pendingCounter = 0;
                btService.clearMusicInfo();
            }
        }
        // The fragment gets the media state and availability on every update, whether or not
        // anything changed above.
        musicPlayerFragment.setTrackForm(btService.getMediaState());
        musicPlayerFragment.setMediaAvailable(btService.hasMedia());
    }

    /**
     * Button 0 is back, 1 toggles the connection by its new state, and 2 opens the input dialog.
     * After a connect request the title bar stays marked disconnected; loadDeviceSettings sets it
     * connected once settings are read.
     */
    TitleBarListener titleBarListener = new TitleBarListener() {
        @Override
        public void onButtonClick(int btnId, boolean state) {
            if (btnId == 1) {
                if (state) {
                    bluetoothHelper.connectBluetooth();
                    titleBarFragment.setConnected(false);
                } else {
                    btService.disconnect();
                    toastHelper.show(getResources().getString(R.string.dev_disconnected));
                    titleBarFragment.setConnected(false);
                    musicPlayerFragment.setConnected(false);
                }
            } else {
                if (btnId == 0) {
                    handleBackPress();
                } else {
                    if (btnId == 2) {
                        // The title bar shows output 1's input: its dialog is output 1's.
                        sourceIndex = 0;
                        showMultiChoiceDialog();
                    }
                }
            }
        }
    };

    MainListener mainListener = new MainListener() {
        @Override
        public void onParamChange(int paramId, int val) {
            Logger.log("MainActivity", "Main Control - Addr: " + paramId + " Dat: " + val);
            btService.setParam(paramId, val);
        }

        // Mirrors PresetListener.onCallModeChange: the other fragment is updated so both show the
        // same mode. When disconnected, this fragment is set back to the current mode, which
        // undoes the user's choice.
        @Override
        public void onCallModeChange(int mode) {
            if (btService.isConnected()) {
                if (callingMode != mode) {
                    callingMode = mode;
                    presetFragment.setCallMode(callingMode);
                    showProgressDialog(getResources().getString(R.string.calling_mode));
                    // The device counts call modes from 0. Example: UI mode 3 is sent as 2.
                    btService.loadCallMode(callingMode - 1);
                }
            } else {
                toastHelper.show(getResources().getString(R.string.device_disconnected));
                mainFragment.setCallMode(callingMode);
            }
        }

        @Override
        public void onPageChange(int mode) {
            MainActivity.this.mode = mode;
            switchUI();
        }

        @Override
        public void onPasswordResult(boolean auth) {
            if (!auth) {
                toastHelper.show(getResources().getString(R.string.password_incorrect));
            }
        }

        @Override
        public void onInputSelect(int source) {
            sourceIndex = source;
            showMultiChoiceDialog();
        }
    };

    RouterCallback outputListener = new RouterCallback() {
        @Override
        public void onValueChanged(int paramId, int val) {
            Logger.log("MainActivity", "Output Control - Addr: " + paramId + " Dat: " + val);
            btService.setParam(paramId, val);
        }

        // Walks all 14 slots and syncs each linked pair. Sync mode is read through a static
        // DspSlot method, so one mode applies to every slot: 1 copies source onto target, 2 copies
        // target onto source, and any other value copies nothing.
        @Override
        public void onSyncAll() {
            for (int i = 0; i < 14; i++) {
                DspSlot slot = btService.getSlot(i);
                if (slot.isLinked()) {
                    int pairA = slot.getSourceChannel();
                    int pairB = slot.getTargetChannel();
                    int syncMode = DspSlot.getSyncMode();
                    if (syncMode == 1) {
                        syncSoundPair(pairA, pairB);
                    } else if (syncMode == 2) {
                        syncSoundPair(pairB, pairA);
                    }
                }
            }
        }
    };

    GeneralControlListener generalListener = new GeneralControlListener() {
        @Override
        public void onParamChange(int paramId, int val) {
            Logger.log("MainActivity", "General Control - Addr: " + paramId + " Dat: " + val);
            btService.setParam(paramId, val);
        }
    };

    EqualizerListener eqListener = new EqualizerListener() {
        @Override
        public void onParamChange(int paramId, int val) {
            Logger.log("MainActivity", "EQ Control - Addr: " + paramId + " Dat: " + val);
            btService.setParam(paramId, val);
        }

        @Override
        public void onBack() {
            handleBackPress();
        }
    };

    PresetListener presetListener = new PresetListener() {
        @Override
        public void onResetPreset(int preset) {
            if (btService.isConnected()) {
                // The preset number goes in the low byte and is combined with 0xb500. Example:
                // preset 3 is sent as 0xb503. Polling stops, and the dialog stays up for three
                // seconds before sync is switched back on. startTimerThread is only called from
                // loadDeviceSettings, so polling resumes when a later download or reload callback
                // runs it.
                btService.setParam(4018, (preset & 0xff) | 0xb500);
                stopTimerThread();
                showProgressDialog(getResources().getString(R.string.reset_preset_ing));
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        setDeviceSyncEnabled(true);
                    }
                }, 3000L);
            } else {
                toastHelper.show(getResources().getString(R.string.device_disconnected));
            }
        }

        @Override
        public void onSavePreset(int preset, byte[] data) {
            if (btService.isConnected()) {
                // Presets are numbered from 1 in the UI and from 0 on the device.
                btService.writePreset(preset - 1, data);
            } else {
                toastHelper.show(getResources().getString(R.string.device_disconnected));
            }
        }

        @Override
        public void onFactoryReset() {
            if (btService.isConnected()) {
                // Besides the reset command, every pair sync is cleared to 0 in the output
                // fragment, and the general fragment's sync is reset before the five-second wait.
                btService.setParam(4018, 0xa5a6);
                stopTimerThread();
                outputFragment.resetLinks();
                outputFragment.setFrontSync(0);
                outputFragment.setRearSync(0);
                outputFragment.setSwSync(0);
                outputFragment.setBSync(0);
                generalFragment.resetSync();
                showProgressDialog(getResources().getString(R.string.reset_factory_ing));
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        setDeviceSyncEnabled(true);
                    }
                }, 5000L);
            } else {
                toastHelper.show(getResources().getString(R.string.device_disconnected));
            }
        }

        @Override
        public void onLocalEfx(int preset) {
            Logger.log("MainActivity", "onLocalEFX: " + preset);
            // The chosen effect is written to parameter 1867 first. setLocalEfxDownload then
            // writes only the EQ values that differ and starts a download when at least one
            // changed.
            btService.setParam(1867, preset);
            setLocalEfxDownload(preset);
        }

        @Override
        public void onSoundFrontChange(int pairMode) {
            Logger.log("MainActivity", "onSoundFrontChange: " + pairMode);
            // All three fragments show the same pair mode. Mode 1 copies channel 0 onto 1 and mode
            // 2 copies 1 onto 0. Any other value, such as 0, only updates the display. The mode is
            // saved under "sync_front" either way.
            outputFragment.setFrontSync(pairMode);
            generalFragment.setFrontSync(pairMode);
            eqFragment.setFrontSync(pairMode);
            if (pairMode == 1) {
                syncSoundPair(0, 1);
            } else {
                if (pairMode == 2) {
                    syncSoundPair(1, 0);
                }
            }
            Preferences.put(getApplicationContext(), "app_data", "sync_front", pairMode);
        }

        @Override
        public void onSoundRearChange(int pairMode) {
            Logger.log("MainActivity", "onSoundRearChange: " + pairMode);
            // Same pattern as the front pair, for channels 2 and 3: mode 3 copies 2 onto 3 and
            // mode 4 copies 3 onto 2. The mode is saved under "sync_rear".
            outputFragment.setRearSync(pairMode);
            generalFragment.setRearSync(pairMode);
            eqFragment.setRearSync(pairMode);
            if (pairMode == 3) {
                syncSoundPair(2, 3);
            } else {
                if (pairMode == 4) {
                    syncSoundPair(3, 2);
                }
            }
            Preferences.put(getApplicationContext(), "app_data", "sync_rear", pairMode);
        }

        @Override
        public void onSoundSwChange(int pairMode) {
            Logger.log("MainActivity", "onSoundSWChange: " + pairMode);
            // Same pattern for channels 4 and 5: mode 5 copies 4 onto 5 and mode 6 copies 5 onto
            // 4. The mode is saved under "sync_sw".
            outputFragment.setSwSync(pairMode);
            generalFragment.setSwSync(pairMode);
            eqFragment.setSwSync(pairMode);
            if (pairMode == 5) {
                syncSoundPair(4, 5);
            } else {
                if (pairMode == 6) {
                    syncSoundPair(5, 4);
                }
            }
            Preferences.put(getApplicationContext(), "app_data", "sync_sw", pairMode);
        }

        @Override
        public void onSoundBChange(int pairMode) {
            Logger.log("MainActivity", "onSoundBChange: " + pairMode);
            // Same pattern for channels 6 and 7: mode 7 copies 6 onto 7 and mode 8 copies 7 onto
            // 6. The mode is saved under "sync_b".
            outputFragment.setBSync(pairMode);
            generalFragment.setBSync(pairMode);
            eqFragment.setBSync(pairMode);
            if (pairMode == 7) {
                syncSoundPair(6, 7);
            } else {
                if (pairMode == 8) {
                    syncSoundPair(7, 6);
                }
            }
            Preferences.put(getApplicationContext(), "app_data", "sync_b", pairMode);
        }

        @Override
        public void onSoundAllChange(int pairMode) {
            Logger.log("MainActivity", "onSoundAllChange: " + pairMode);
            // Modes 1 to 4 become applySoundAll(0) to applySoundAll(3). Any other value only
            // updates the displays. Unlike the pair modes, this one is not saved to preferences.
            outputFragment.setAllSync(pairMode);
            generalFragment.setAllSync(pairMode);
            eqFragment.setAllSync(pairMode);
            if (pairMode == 1) {
                applySoundAll(0);
            } else {
                if (pairMode == 2) {
                    applySoundAll(1);
                } else {
                    if (pairMode == 3) {
                        applySoundAll(2);
                    } else {
                        if (pairMode == 4) {
                            applySoundAll(3);
                        }
                    }
                }
            }
        }

        @Override
        public void onSoundAllSelected() {
            toastHelper.show(getResources().getString(R.string.sound_all_selected));
        }

        @Override
        public void onCallModeChange(int mode) {
            // Mirrors MainListener.onCallModeChange with the two fragments swapped: here the main
            // fragment is updated to match, and when disconnected the preset fragment is set back.
            if (btService.isConnected()) {
                if (callingMode != mode) {
                    callingMode = mode;
                    mainFragment.setCallMode(callingMode);
                    showProgressDialog(getResources().getString(R.string.calling_mode));
                    btService.loadCallMode(callingMode - 1);
                }
            } else {
                toastHelper.show(getResources().getString(R.string.device_disconnected));
                presetFragment.setCallMode(callingMode);
            }
        }

        @Override
        public void onParamChange(int paramId, int val) {
            Logger.log("MainActivity", "Setting Control - Addr: " + paramId + " Dat: " + val);
            btService.setParam(paramId, val);
        }
    };

    MixerController mixerListener = new MixerController() {
        @Override
        public void onMixerChanged(int paramId, int val) {
            Logger.log("MainActivity", "Mixer Control - Addr: " + paramId + " Dat: " + val);
            btService.setParam(paramId, val);
        }
    };

    MusicPlayerListener musicPlayerListener = new MusicPlayerListener() {
        @Override
        public void onVolumeChange(int volume) {
            // When disconnected, the change is dropped and the page keeps its old volume.
            if (btService.isConnected()) {
                // The page gets the UI volume and the device gets the raw value from packLevel.
                musicPlayerFragment.setVolume(volume);
                volume = DspUtils.packLevel(false, volume);
                btService.setParam(1800, volume);
            }
        }

        @Override
        public void onPlayListItemSelected(int position) {
            Logger.log("MainActivity", "onMusicPlayerPlayListItemSelected: " + position);
            // In folder mode (0) a tap opens that folder's tracks. In track mode (1) the row is
            // offset by the folder's first track. Example: the folder starts at track 40 and row 2
            // is tapped, so playTrack(42) is sent and row 2 is marked as playing.
            if (musicPlayerFragment.getListMode() == 0) {
                showFolderTracks(position);
            } else {
                if (musicPlayerFragment.getListMode() == 1) {
                    trackIndex = position;
                    int start = btService.getFolderInfo(folderIndex).getTrackStartIndex();
                    btService.playTrack(start + trackIndex);
                    musicPlayerFragment.setPlayingItem(trackIndex);
                }
            }
        }

        @Override
        public void onInputSelected(int src, int val) {
            // Nothing is written while disconnected. Picking input 7 with no media only shows a
            // toast and writes nothing.
            if (btService.isConnected()) {
                Logger.log("MainActivity", "onMusicPlayerInputChange index: " + src + " input: " + val);
                sourceIndex = src;
                if (val == 7 && !mediaAvailable) {
                    toastHelper.show(getResources().getString(R.string.no_media));
                } else {
                    btService.setParam((sourceIndex == 0) ? 4006 : 4021, val);
                    // A second input the user picks replaces the one a clash stored.
                    if (sourceIndex != 0) {
                        savedInputMode2 = 0;
                    }
                    // If source 7 is in use and source 2 is not, device playback is stopped before
                    // the input moves; choosing the input already in use moves nothing.
                    if (inputMode != 2 && inputMode2 != 2 && val != ((sourceIndex == 0) ? inputMode : inputMode2)) {
                        if (inputMode == 7 || inputMode2 == 7) {
                            btService.setMusicPlayEnabled(false);
                        }
                    }
                    // Two ticks for input 7 and one for any other input. pollInputState will not
                    // read the cached inputs back until that many ticks have passed.
                    if (val == 7) {
                        inputSyncCount = 2;
                    } else {
                        inputSyncCount = 1;
                    }
                }
            }
        }

        @Override
        public void onMediaCommand(int cmd) {
            // Commands 0, 5 and 1 go straight to the device. Commands 3 and 4 pick a random track
            // when shuffle is on. Otherwise they wrap at the 3000-track cap. Any other command
            // does nothing.
            if (cmd == 0 || cmd == 5) {
                btService.sendPlayCommand(cmd);
            } else if (cmd == 1) {
                btService.sendPlayCommand(1);
            } else if (cmd == 3) {
                if (musicPlayerFragment.isShuffleOn()) {
                    playRandomTrack();
                } else {
                    int playing = btService.getTrackIndexOfCluster(currentCluster);
                    // only the first 3000 tracks can be addressed
                    boolean limit = (playing >= 0 ? playing == 0 : trackCount == 1) && trackTotal > 3000;
                    if (limit) {
                        btService.playTrack(2999);
                    } else {
                        btService.sendPlayCommand(3);
                    }
                }
            } else if (cmd == 4) {
                if (musicPlayerFragment.isShuffleOn()) {
                    playRandomTrack();
                } else {
                    int playing = btService.getTrackIndexOfCluster(currentCluster);
                    // Example: the track at index 2999 is playing, so command 4 wraps to track 0.
                    // Without a known index, a trackCount of 3000 or more is treated the same way.
                    boolean limit = (playing >= 0) ? (playing >= 2999) : (trackCount >= 3000);
                    if (limit) {
                        btService.playTrack(0);
                    } else {
                        btService.sendPlayCommand(4);
                    }
                }
            }
        }

        @Override
        public void onFolderListClick() {
            // Returns to the folder list: the list title is set to folder mode (0), rows and
            // highlight are cleared, and the listed folders are added again.
            musicPlayerFragment.setListTitle(0,
                getResources().getString(R.string.folder_list));
            musicPlayerFragment.clearList();
            musicPlayerFragment.clearPlayingItem();
            refreshFolderList();
        }

        @Override
        public void onRefreshClick() {
            // The confirmation (message type 1) is offered only after a full list has loaded.
            // While loading, a toast says so instead. Confirming leads to startFolderReload.
            if (btService.isConnected()) {
                if (trackListLoaded) {
                    showMessageDialog(1,
                        getResources().getString(R.string.msg_refresh));
                } else {
                    toastHelper.show(getResources().getString(R.string.folder_info_updating));
                }
            }
        }

        @Override
        public void onPlayListItemTouch(int position) {
            Logger.log("MainActivity", "onMusicPlayerPlayListItemTouch: " + position);
            // A touch in folder mode restarts the six-tick count in checkFolderRefresh, so the
            // folder list is not replaced while the user is browsing it.
            if (musicPlayerFragment.getListMode() == 0) {
                resetFolderCounter();
            }
        }
    };

    A2dpListener a2dpListener = new A2dpListener() {
        @Override
        public void onConnected() {
            Logger.log("MainActivity", "onAudioA2dpConnected");
            toastHelper.show(getResources().getString(R.string.bt_audio_connected));
            // Local playback starts only if one of the outputs uses input 2 when A2DP connects. A
            // disconnect pauses it whatever the inputs are.
            if (inputMode == 2 || inputMode2 == 2) {
                musicPlayerFragment.startAudioPlayback();
            }
        }

        @Override
        public void onConnecting() {
            Logger.log("MainActivity", "onAudioA2dpConnecting");
            toastHelper.show(getResources().getString(R.string.bt_audio_connecting));
        }

        @Override
        public void onDisconnected() {
            Logger.log("MainActivity", "onAudioA2dpDisconnected");
            toastHelper.show(getResources().getString(R.string.bt_audio_disconnected));
            musicPlayerFragment.pauseAudioPlayback();
        }
    };

    BTServiceCallback btServiceListener = new BTServiceCallback() {
        @Override
        public void onDSPDownloadSuccess(boolean success) {
            // The same toast is shown whether or not the download succeeded. Success loads the
            // device settings, which also starts polling. Failure only closes the progress dialog.
            Logger.log("MainActivity", "onDSPDownloadSuccess: " + success);
            toastHelper.show(getResources().getString(R.string.downloading_ok));
            if (success) {
                loadDeviceSettings();
            } else {
                dismissProgressDialog();
            }
        }

        @Override
        public void onProgress(int percent) {
            updateProgressDialog(percent);
        }

        @Override
        public void onBTScanUpdate(String address) {
            Logger.log("MainActivity", "onBTScanUpdate: " + address);
            // Connects only to the address saved after an earlier connection, and stops the scan
            // first.
            if (bluetoothHelper.loadSavedAddress().equals(address)) {
                btService.stopScan();
                startBTService(address);
            }
        }

        @Override
        public void onBTScanOver() {
            Logger.log("MainActivity", "onBTScanOver");
            // When the scan ends without a match, the location dialog lets the user pick a device
            // by hand.
            toastHelper.show(getResources().getString(R.string.no_match_device));
            dismissProgressDialog();
            showLocationDialog();
        }

        @Override
        public void onDeviceConnected() {
            Logger.log("MainActivity", "设备连接成功!");
            toastHelper.show(getResources().getString(R.string.dev_connect_ok));
            // The progress dialog stays up after connecting. onPresetNamesUpdate or
            // loadDeviceSettings closes it. The address saved here is the one startBTService
            // stored before connecting.
            showProgressDialog(getResources().getString(R.string.dev_connect_ok));
            setDeviceSyncEnabled(true);
            bluetoothHelper.saveAddress();
        }

        @Override
        public void onDeviceConnectFail() {
            Logger.log("MainActivity", "设备连接失败!");
            toastHelper.show(getResources().getString(R.string.dev_connect_fail));
            titleBarFragment.setConnected(false);
            musicPlayerFragment.setConnected(false);
            dismissProgressDialog();
        }

        @Override
        public void onDeviceConnecting() {
            Logger.log("MainActivity", "设备连接中...");
            toastHelper.show(getResources().getString(R.string.dev_connecting));
            showProgressDialog(getResources().getString(R.string.dev_connecting));
        }

        @Override
        public void onReloading() {
            toastHelper.show(getResources().getString(R.string.reloading));
            showProgressDialog(getResources().getString(R.string.reloading));
        }

        @Override
        public void onReloadSuccess() {
            // The one-second delay runs the follow-up on the UI thread. isQFactorCheckNeeded
            // decides between a parameter download and loading the settings.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.log("MainActivity", "onReloadSuccess");
                    toastHelper.show(getResources().getString(R.string.reloading_ok));
                    if (isQFactorCheckNeeded()) {
                        Logger.log("MainActivity", "CheckFreqAndUpdate and CheckQFactorAndUpdate...");
                        btService.downloadParams(true);
                    } else {
                        loadDeviceSettings();
                    }
                }
            }, 1000L);
        }

        @Override
        public void onDeviceDisconnected() {
            // Clears the music list state so the next connection reloads it, and stops polling.
            // The timer thread ends after its current sleep.
            trackListLoaded = false;
            refreshRequested = false;
            a2dpManager.disconnect();
            stopTimerThread();
            // A wait that the device would have ended ends with the link.
            dismissProgressDialog();
            titleBarFragment.setConnected(false);
            musicPlayerFragment.setConnected(false);
        }

        @Override
        public void onPresetNamesUpdate(byte[] response) {
            // Ignored until the service reports it is initialized. Otherwise the fragments reload
            // preset names, the progress dialog from the connection closes, and the music list is
            // flagged for rebuild.
            if (btService.isInitialized()) {
                refreshRequested = true;
                mainFragment.refreshPresetNames();
                presetFragment.refreshPresetNames();
                dismissProgressDialog();
            }
        }

        @Override
        public void onMediaStateUpdate() {
            if (btService.isConnected()) {
                checkMediaSource();
            }
        }

        @Override
        public void onPresetSaved() {
            toastHelper.show(getResources().getString(R.string.save_ok));
            presetFragment.refresh();
        }

        @Override
        public void onDownloading() {
            showProgressDialog(getResources().getString(R.string.downloading));
        }

        @Override
        public void onPlayStateUpdate(int playState, int repeatState) {
            if (btService.isConnected()) {
                musicPlayerFragment.setUsbPlayState(playState);
                musicPlayerFragment.setUsbRepeatMode(repeatState);
            }
        }

        @Override
        public void onCallModeChanging() {
            showProgressDialog(getResources().getString(R.string.calling_mode));
        }

        @Override
        public void onCallModeSaved(int mode) {
            toastHelper.show(getResources().getString(R.string.save_ok));
            // The device reports the saved mode from 0, so 1 is added before both fragments show
            // it.
            callingMode = mode + 1;
            mainFragment.setCallMode(callingMode);
            presetFragment.setCallMode(callingMode);
        }

        @Override
        public void onCallModeOk() {
            toastHelper.show(getResources().getString(R.string.call_mode_ok));
            callModeConfirmed = true;
            // A confirmed call mode turns device sync off through startSync(false).
            btService.startSync(false);
        }

        @Override
        public void onClusterUpdate(int cluster) {
            if (btService.isConnected()) {
                // Acts only while the music page is shown with input 7 and media present. It also
                // needs a positive cluster that differs from the last one, so repeats and zeros
                // change nothing.
                if (!(mode == 5 && (inputMode == 7 || inputMode2 == 7) && mediaAvailable)) {
                    return;
                }
                if (cluster != currentCluster && cluster > 0) {
                    currentCluster = cluster;
                    int folder = btService.getFolderIndexOfCluster(currentCluster);
                    if (folder >= 0) {
                        // In track mode: for the same folder only the highlight moves. A different
                        // folder rebuilds the list for that folder. In folder mode the list is
                        // left alone, and only the labels below change.
                        if (musicPlayerFragment.getListMode() == 1) {
                            if (folder == folderIndex) {
                                musicPlayerFragment.clearPlayingItem();
                                int start = btService.getFolderInfo(folderIndex).getTrackStartIndex();
                                int trackNum = btService.getFolderInfo(folderIndex).getTrackNum();
                                // Scans the folder's tracks in order and stops at the first one
                                // whose cluster matches. If none matches, no row stays
                                // highlighted.
                                for (int i = 0; i < trackNum; i++) {
                                    MusicTrackInfo info = btService.getTrackInfo(start + i);
                                    if (currentCluster == info.getTrackCluster()) {
                                        musicPlayerFragment.setPlayingItem(i);
                                        musicPlayerFragment.scrollToItem(i);
                                        break;
                                    }
                                }
                            } else {
                                showFolderTracks(folder);
                            }
                        }
                        int playingTrack = btService.getTrackIndexOfCluster(currentCluster);
                        if (playingTrack >= 0) {
                            musicPlayerFragment.setUsbFolder(btService.getFolderInfo(folder).getFolderString());
                            musicPlayerFragment.setUsbId3(btService.getTrackInfo(playingTrack).getTrackString());
                        }
                    } else {
                        // The cluster's folder is not known yet, so folder info is requested. This
                        // is skipped during a reload or clear, which are already fetching it.
                        if (!reloadPending && !clearPending) {
                            btService.requestFolderInfo();
                        }
                    }
                }
            }
        }

        @Override
        public void onVolumeUpdate(int volume) {
            musicPlayerFragment.setVolume(volume);
        }

        @Override
        public void onPlayModeUpdate(int randomState, int scanState) {
            if (btService.isConnected()) {
                musicPlayerFragment.setRandomState(randomState);
                musicPlayerFragment.setScanState(scanState);
            }
        }

        @Override
        public void onPlayTimeUpdate(int minute, int second) {
            if (btService.isConnected()) {
                musicPlayerFragment.setTrackMinutes(minute);
                // Acts in the last second of a track. Example: duration 240 and position 239.
                // Shuffle then starts a random track. Otherwise playback wraps to track 0 when the
                // playing index is at or past the 3000-track cap.
                if (musicPlayerFragment.updateTrackPosition(second)) {
                    if (mediaAvailable) {
                        if (musicPlayerFragment.getDuration() > musicPlayerFragment.getPosition()) {
                            if (musicPlayerFragment.getPosition() == musicPlayerFragment.getDuration() - 1) {
                                if (musicPlayerFragment.isShuffleOn()) {
                                    playRandomTrack();
                                } else {
                                    int playing = btService.getTrackIndexOfCluster(currentCluster);
                                    boolean limit = (playing >= 0) ? (playing >= 2999) : (trackCount >= 3000);
                                    if (limit) {
                                        btService.playTrack(0);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onTotalTimeUpdate(int minute, int second) {
            if (btService.isConnected()) {
                musicPlayerFragment.setTotalMinutes(minute);
                musicPlayerFragment.setTotalSeconds(second);
            }
        }

        @Override
        public void onTrackPositionUpdate(int currentIndex, int totalTracks) {
            if (!btService.isConnected()) {
                return;
            }
            // Zero values are ignored. The shown total is capped at 3000. Example: 3500 tracks at
            // position 12 shows 12 of 3000.
            if (currentIndex > 0 && totalTracks > 0) {
                trackCount = currentIndex;
                trackTotal = totalTracks;
                if (trackTotal > 3000) {
                    musicPlayerFragment.setTrackNumbers(trackCount, 3000);
                } else {
                    musicPlayerFragment.setTrackNumbers(trackCount, trackTotal);
                }
            }
        }

        @Override
        public void onTrackInfoUpdate(int trackIndex) {
            if (mediaAvailable) {
                // The arrival of track 0 closes the progress dialog and restarts the folder count.
                if (trackIndex == 0) {
                    resetFolderCounter();
                    dismissProgressDialog();
                }
                if (musicPlayerFragment.getListMode() == 1) {
                    // A track fills a row only when it belongs to the shown folder, and the row is
                    // relative to the folder's first track. Example: the folder starts at 40 and
                    // track 43 arrives, so row 3 is set.
                    int start = btService.getFolderInfo(folderIndex).getTrackStartIndex();
                    MusicTrackInfo info = btService.getTrackInfo(trackIndex);
                    if (folderIndex == info.getFolderIndex()) {
                        int relIndex = trackIndex - start;
                        musicPlayerFragment.setTrackItem(relIndex, relIndex, info.getTrackString());
                        if (currentCluster == info.getTrackCluster()) {
                            musicPlayerFragment.setPlayingItem(relIndex);
                        }
                    }
                }
                String text;
                if (trackTotal > 3000) {
                    // The track index is 0-based, so 1 is added. The total is capped at 3000 as in
                    // onTrackPositionUpdate.
                    text = String.format("%d\n%d", trackIndex + 1, 3000);
                } else {
                    text = String.format("%d\n%d", trackIndex + 1, trackTotal);
                }
                musicPlayerFragment.setTrackNumberText(text);
            }
        }

        @Override
        public void onFolderId3Update() {
            if (mediaAvailable) {
                Logger.log("MainActivity", "onMusicPlayerFolderID3Update: ID3-Folder");
                MusicFolderInfo info = btService.getCurrentFolderInfo();
                musicPlayerFragment.setUsbFolder(info.getFolderString());
            }
        }

        @Override
        public void onFolderInfoUpdate(int folderIndex) {
            // Folder rows are added as their info arrives, but only while the folder list is
            // shown.
            if (mediaAvailable && musicPlayerFragment.getListMode() == 0) {
                MusicFolderInfo info = btService.getFolderInfo(folderIndex);
                musicPlayerFragment.setFolderItem(folderIndex, info.getFolderString());
            }
        }

        @Override
        public void onTrackId3Update() {
            if (mediaAvailable) {
                Logger.log("MainActivity", "onMusicPlayerTrackID3Update: ID3-Track");
                MusicTrackInfo info = btService.getCurrentTrackInfo();
                musicPlayerFragment.setUsbId3(info.getTrackString());
                // Finishes a reload started by startMusicPlayerReload. A loaded list, or one
                // recovered from storage, rebuilds the folder list right away. Otherwise a full
                // reload from the device starts.
                if (reloadPending) {
                    reloadPending = false;
                    if (trackListLoaded || recoverMusicPlayerInfo()) {
                        trackListLoaded = true;
                        int track = btService.getFolderCount();
                        // The folder count minus one becomes the last folder index, which
                        // refreshFolderList turns back into its loop bound.
                        btService.setLastFolderIndex(track - 1);
                        refreshFolderList();
                        dismissProgressDialog();
                    } else {
                        btService.reloadMusicInfo();
                    }
                } else {
                    // Finishes a reload started by startFolderReload. Zeroing the saved counts
                    // makes recoverMusicPlayerInfo fail later, so the stored list is not reused
                    // before the new save.
                    if (clearPending) {
                        clearPending = false;
                        Preferences.put(getApplicationContext(), "app_data", "folder_max", 0);
                        Preferences.put(getApplicationContext(), "app_data", "track_max", 0);
                        btService.reloadMusicInfo();
                    }
                }
            }
        }

        @Override
        public void onMusicPlayerReloadOver() {
            Logger.log("MainActivity", "onMusicPlayerReloadOver");
            // The flag is set at once. The save to storage and the clearing of the number text run
            // on the UI thread.
            trackListLoaded = true;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    saveMusicPlayerInfo();
                    musicPlayerFragment.setTrackNumberText("");
                    Logger.log("MainActivity", "saveMusicPlayerInfoOver");
                }
            });
        }
    };

    ChoiceDialogListener multiChoiceListener = new ChoiceDialogListener() {
        @Override
        public void onItemSelected(int which) {
            int itemValue;
            // The item after the last input exists only for output 2 (sourceIndex 1) and means
            // off, so it writes 0.
            if (sourceIndex == 1 && which == ChannelConfig.inputList.length) {
                itemValue = 0;
            } else {
                itemValue = ChannelConfig.inputList[which];
            }
            // Same rules as onInputSelected: source 7 needs media, and input 7 skips two poll ticks.
            if (itemValue == 7 && !mediaAvailable) {
                toastHelper.show(getResources().getString(R.string.no_media));
            } else {
                btService.setParam((sourceIndex == 0) ? 4006 : 4021, itemValue);
                // As in onInputSelected, a second input the user picks drops any stored clash
                // value.
                if (sourceIndex != 0) {
                    savedInputMode2 = 0;
                }
                if (itemValue == 7) {
                    inputSyncCount = 2;
                } else {
                    inputSyncCount = 1;
                }
            }
            // Closing the dialog also drops its reference, so the next showMultiChoiceDialog
            // builds a new dialog that prepares its items again.
            dismissMultiChoiceDialog();
        }

        @Override
        public void onPrepareItems() {
            int source;
            // The entries are limited by the other output's input: output 1's dialog looks at
            // inputMode2, and output 2's dialog looks at inputMode.
            if (sourceIndex == 0) {
                source = inputMode2;
                multiChoiceDialog.setTitle(getResources().getString(R.string.input_title));
            } else {
                source = inputMode;
                multiChoiceDialog.setTitle(getResources().getString(R.string.input_title_1));
            }
            boolean[] states = new boolean[ChannelConfig.inputList.length];
            for (int i = 0; i < ChannelConfig.inputList.length; i++) {
                states[i] = true;
            }
            // disable the inputs that conflict with the other output's source
            switch (source) {
                // Inputs 1 and 3 only block themselves. Any of 2, 5, 6 or 7 blocks all four.
                // Example: output 2 is on 6, so output 1's dialog disables 2, 5, 6 and 7. Input 0
                // or any other value blocks nothing.
                case 1:
                    states[DspUtils.toIndex(1)] = false;
                    break;
                case 3:
                    states[DspUtils.toIndex(3)] = false;
                    break;
                case 5:
                case 6:
                case 7:
                case 2:
                    states[DspUtils.toIndex(2)] = false;
                    states[DspUtils.toIndex(5)] = false;
                    states[DspUtils.toIndex(6)] = false;
                    states[DspUtils.toIndex(7)] = false;
                    break;
                default:
                    break;
            }
            for (int i = 0; i < ChannelConfig.inputList.length; i++) {
                // The labels come from one of two string arrays, chosen by channel count, and are
                // indexed by the input value minus 1.
                if (ChannelConfig.channelCount > 6) {
                    multiChoiceDialog.addCheckItem(i,
                        getResources().getStringArray(R.array.input_item)[ChannelConfig.inputList[i] - 1],
                        states[i], true);
                } else {
                    multiChoiceDialog.addCheckItem(i,
                        getResources().getStringArray(R.array.input_item_1)[ChannelConfig.inputList[i] - 1],
                        states[i], true);
                }
            }
            if (sourceIndex == 1) {
                multiChoiceDialog.addCheckItem(ChannelConfig.inputList.length, "OFF", true, true);
            }
        }
    };

    LocationDialogListener locationListener = new LocationDialogListener() {
        @Override
        public void onDeviceSelected(String address) {
            startBTService(address);
            dismissLocationDialog();
        }

        @Override
        public void onLocationSettingsClick() {
            // Opens the system location settings with request code 2. handleActivityResult acts
            // only on code 1, so the return from settings does nothing.
            Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
            startActivityForResult(intent, 2);
        }
    };

    MessageDialogListener messageDialogListener = new MessageDialogListener() {
        @Override
        public void onResult(int msgType, boolean confirmed) {
            dismissMessageDialog();
            // Type 0 is the exit prompt from handleBackPress. Type 1 is the refresh prompt from
            // onRefreshClick. Declining either only closes the dialog.
            if (msgType == 0) {
                if (confirmed) {
                    finish();
                }
            } else {
                if (msgType == 1) {
                    if (confirmed) {
                        startFolderReload();
                        showProgressDialog(getResources().getString(R.string.folder_info_updating));
                    }
                }
            }
        }
    };

    PermissionListener permissionCallback = new PermissionListener() {
        @Override
        public void onResult(boolean result) {
        }
    };

    private void showLocationDialog() {
        // The dialog is built once and reused until dismissed. The permission state is updated on
        // every call, but only on API 23 and later, the only case where permissionHelper is
        // created.
        if (locationDialog == null) {
            locationDialog = new LocationSettingsDialog(this);
            locationDialog.setListener(locationListener);
            locationDialog.setCancelable(false);
        }
        if (!locationDialog.isAdded()) {
            // Allowing state loss lets the dialog be added even after the activity's state has
            // been saved, as can happen from a scan callback.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(locationDialog, "dialog_style");
            ft.commitAllowingStateLoss();
        }
        if (Build.VERSION.SDK_INT >= 23) {
            locationDialog.setPermissionState(permissionHelper.checkPermissions(MainActivity.this));
        }
    }

    private void dismissLocationDialog() {
        if (locationDialog != null) {
            locationDialog.dismissAllowingStateLoss();
            locationDialog = null;
        }
    }

    private void showMultiChoiceDialog() {
        if (multiChoiceDialog == null) {
            multiChoiceDialog = new ChoiceDialog();
            multiChoiceDialog.setListener(multiChoiceListener);
        }
        if (!multiChoiceDialog.isAdded()) {
            multiChoiceDialog.show(getFragmentManager(), "dialog_style");
        }
    }

    private void dismissMultiChoiceDialog() {
        if (multiChoiceDialog != null) {
            multiChoiceDialog.dismissAllowingStateLoss();
            multiChoiceDialog = null;
        }
    }

    private void showMessageDialog(int msgType, String message) {
        // Type and message are set on every call, so a shown dialog can be switched to another
        // prompt.
        if (messageDialog == null) {
            messageDialog = new MessageDialog();
            messageDialog.setListener(messageDialogListener);
            messageDialog.setCancelable(false);
        }
        if (!messageDialog.isAdded()) {
            messageDialog.show(getFragmentManager(), "message_dialog");
        }
        messageDialog.setType(msgType);
        messageDialog.setMessage(message);
    }

    private void dismissMessageDialog() {
        if (messageDialog != null) {
            messageDialog.dismissAllowingStateLoss();
            messageDialog = null;
        }
    }

    /**
     * Does nothing between onStop and onResume. Otherwise it reuses any open dialog, replaces its
     * message and restarts its loading display.
     */
    private void showProgressDialog(String message) {
        if (paused) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        if (!progressDialog.isAdded()) {
            progressDialog.show(getFragmentManager(), "dialog_style");
        }
        progressDialog.setMessage(message);
        progressDialog.startLoading();
    }

    private void updateProgressDialog(int progress) {
        // Only changes an open dialog. Progress that arrives after dismissal is ignored.
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    private void switchUI() {
        Logger.log("MainActivity", "switchUI");
        FragmentTransaction ft;
        if (mode != lastMode) {
            ft = getFragmentManager().beginTransaction();
            // Leaving the music page before its list has fully loaded throws away the partial
            // music info and empties the list. The next visit then starts from a clean reload.
            if (lastMode == 5 && !trackListLoaded) {
                btService.clearMusicInfo();
                musicPlayerFragment.setListTitle(0,
                    getResources().getString(R.string.folder_list));
                musicPlayerFragment.clearList();
                musicPlayerFragment.clearPlayingItem();
            }
            // Each page case shows its fragment and hides the main one. Case 6 hides whichever
            // page lastMode recorded. The EQ page alone forces landscape and hides the title bar,
            // and returning to main restores portrait and the title bar.
            switch (mode) {
                case 0: {
                    ft.show(outputFragment);
                    ft.hide(mainFragment);
                    ft.commit();
                    outputFragment.refreshAll();
                    break;
                }
                case 1: {
                    ft.show(generalFragment);
                    ft.hide(mainFragment);
                    ft.commit();
                    generalFragment.refresh();
                    break;
                }
                case 2: {
                    ft.show(eqFragment);
                    ft.hide(mainFragment);
                    ft.commit();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    titleBarFragment.setTitleBarVisible(false);
                    break;
                }
                case 3: {
                    ft.show(presetFragment);
                    ft.hide(mainFragment);
                    ft.commit();
                    presetFragment.setCallMode(callingMode);
                    presetFragment.refresh();
                    break;
                }
                case 4: {
                    ft.show(mixerFragment);
                    ft.hide(mainFragment);
                    ft.commit();
                    mixerFragment.refresh();
                    break;
                }
                case 5: {
                    ft.show(musicPlayerFragment);
                    ft.hide(mainFragment);
                    ft.commit();
                    musicPlayerFragment.refresh();
                    // Opening the music page with input 7 and media does the refresh directly, so
                    // any pending refreshRequested is cleared first and not repeated by the next
                    // poll.
                    if (btService.isConnected()) {
                        refreshRequested = false;
                        if (!(inputMode == 7 || inputMode2 == 7) || !mediaAvailable) {
                            break;
                        }
                        if (!trackListLoaded) {
                            startMusicPlayerReload();
                            showProgressDialog(getResources().getString(R.string.folder_info_updating));
                        } else {
                            btService.requestFolderInfo();
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int folder = btService.getFolderIndexOfCluster(currentCluster);
                                    if (folder >= 0) {
                                        showFolderTracks(folder);
                                    } else {
                                        musicPlayerFragment.setListTitle(0,
                                            getResources().getString(R.string.folder_list));
                                        musicPlayerFragment.clearList();
                                        musicPlayerFragment.clearPlayingItem();
                                        refreshFolderList();
                                    }
                                }
                            }, 1000L);
                        }
                    }
                    break;
                }
                case 6: {
                    switch (lastMode) {
                        case 0: {
                            ft.show(mainFragment);
                            ft.hide(outputFragment);
                            ft.commit();
                            break;
                        }
                        case 1: {
                            ft.show(mainFragment);
                            ft.hide(generalFragment);
                            ft.commit();
                            break;
                        }
                        case 2: {
                            ft.show(mainFragment);
                            ft.hide(eqFragment);
                            ft.commit();
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            break;
                        }
                        case 3: {
                            ft.show(mainFragment);
                            ft.hide(presetFragment);
                            ft.commit();
                            break;
                        }
                        case 4: {
                            ft.show(mainFragment);
                            ft.hide(mixerFragment);
                            ft.commit();
                            break;
                        }
                        case 5: {
                            ft.show(mainFragment);
                            ft.hide(musicPlayerFragment);
                            ft.commit();
                            break;
                        }
                    }
                    mainFragment.refresh();
                    titleBarFragment.setTitleBarVisible(true);
                    break;
                }
            }
            // The back button is hidden only on the main page.
            if (mode == 6) {
                titleBarFragment.setBackVisible(false);
            } else {
                titleBarFragment.setBackVisible(true);
            }
            lastMode = mode;
        } else if (mode == 6) {
            ft = getFragmentManager().beginTransaction();
            ft.show(mainFragment);
            ft.hide(outputFragment);
            ft.hide(generalFragment);
            ft.hide(eqFragment);
            ft.hide(presetFragment);
            ft.hide(mixerFragment);
            ft.hide(musicPlayerFragment);
            ft.commit();
        }
    }

    private void showFolderTracks(int folderIndex) {
        if (btService.isConnected()) {
            // The list switches to track mode (1) with the folder name plus "/" as its title. Each
            // track in the folder fills the row at its relative index, and every row whose cluster
            // matches is highlighted. If none matches, the list scrolls to the top.
            this.folderIndex = folderIndex;
            musicPlayerFragment.setListTitle(1,
                btService.getFolderInfo(this.folderIndex).getFolderString() + "/");
            musicPlayerFragment.clearList();
            musicPlayerFragment.clearPlayingItem();
            int start = btService.getFolderInfo(this.folderIndex).getTrackStartIndex();
            int trackNum = btService.getFolderInfo(this.folderIndex).getTrackNum();
            boolean found = false;
            for (int i = 0; i < trackNum; i++) {
                MusicTrackInfo info = btService.getTrackInfo(start + i);
                musicPlayerFragment.setTrackItem(i, i, info.getTrackString());
                if (currentCluster == info.getTrackCluster()) {
                    musicPlayerFragment.setPlayingItem(i);
                    musicPlayerFragment.scrollToItem(i);
                    found = true;
                }
            }
            if (!found) {
                musicPlayerFragment.scrollToItem(0);
            }
        }
    }

    private void refreshFolderList() {
        if (btService.isConnected()) {
            // Covers folders 0 through the service's last folder index, and only those marked as
            // listed.
            int folders = btService.getLastFolderIndex() + 1;
            for (int i = 0; i < folders; i++) {
                MusicFolderInfo info = btService.getFolderInfo(i);
                if (info.getListed()) {
                    musicPlayerFragment.setFolderItem(i, info.getFolderString());
                }
            }
        }
    }

    private class BluetoothHelper {
        private Context context;
        /**
         * The address chosen for the current connection attempt. saveAddress stores it under
         * "bt_address" once the device connects.
         */
        private String address;

        public BluetoothHelper(Context ctx) {
            context = ctx;
        }

        public void bindBtService() {
            Intent intent = new Intent(context, BTService.class);
            MainActivity.this.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        public void unbindBtService() {
            MainActivity.this.unbindService(serviceConnection);
        }

        public void saveAddress() {
            Preferences.put(context, "app_data", "bt_address", getAddress());
        }

        public String loadSavedAddress() {
            return (String) Preferences.get(context, "app_data", "bt_address", "00:00:00:00:00:00");
        }

        /**
         * With no adapter it only shows a toast. A disabled adapter triggers the system enable
         * request with code 1, and handleActivityResult continues the search once it is granted.
         * An enabled adapter searches right away.
         */
        private void connectBluetooth() {
            BluetoothManager btMgr = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter btAdapter = btMgr.getAdapter();
            if (btAdapter == null) {
                toastHelper.show(getResources().getString(R.string.bt_useless));
                return;
            }
            if (!btAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, 1);
            } else {
                searchDevices();
                toastHelper.show(getResources().getString(R.string.bt_opened));
            }
        }

        private void handleActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 1) {
                if (resultCode == RESULT_OK) {
                    searchDevices();
                    toastHelper.show(getResources().getString(R.string.bt_open_successful));
                } else {
                    if (resultCode == RESULT_CANCELED) {
                        toastHelper.show(getResources().getString(R.string.bt_open_fail));
                    }
                }
            }
        }

        private void searchDevices() {
            // Compared against the same default that loadSavedAddress returns when nothing is
            // stored. With no saved device, the user picks one in the location dialog. Otherwise a
            // scan runs until onBTScanUpdate finds the saved address or onBTScanOver reports none.
            if (loadSavedAddress().equals("00:00:00:00:00:00")) {
                showLocationDialog();
            } else {
                btService.startScan();
                showProgressDialog(getResources().getString(R.string.device_searching));
            }
        }

        public void setAddress(String addr) {
            this.address = addr;
        }

        public String getAddress() {
            return address;
        }

        private ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Hands the service to every fragment that needs it, seeds defaults with
                // initDspDefaults, and redraws every page. switchUI is called while mode and
                // lastMode are both 6, so all pages but the main one are hidden. All pair syncs on
                // the four fragments are set to 0.
                btService = ((BTService.BTServiceBinder) service).getService();
                btService.setCallback(btServiceListener);
                mainFragment.setService(btService);
                outputFragment.setService(btService);
                generalFragment.setService(btService);
                eqFragment.setService(btService);
                presetFragment.setService(btService);
                mixerFragment.setBtService(btService);
                Logger.log("MainActivity", "Service: " + btService.toString());
                initDspDefaults();
                mainFragment.refresh();
                outputFragment.refreshAll();
                generalFragment.refresh();
                eqFragment.refresh();
                presetFragment.refresh();
                mixerFragment.refresh();
                titleBarFragment.setInput(inputMode);
                mainFragment.setInput(inputMode);
                mainFragment.setSecondInput(inputMode2);
                musicPlayerFragment.setMainInput(inputMode);
                musicPlayerFragment.setSubInput(inputMode2);
                switchUI();
                outputFragment.setFrontSync(0);
                outputFragment.setRearSync(0);
                outputFragment.setSwSync(0);
                outputFragment.setBSync(0);
                generalFragment.setFrontSync(0);
                generalFragment.setRearSync(0);
                generalFragment.setSwSync(0);
                generalFragment.setBSync(0);
                eqFragment.setFrontSync(0);
                eqFragment.setRearSync(0);
                eqFragment.setSwSync(0);
                eqFragment.setBSync(0);
                presetFragment.setFrontSync(0);
                presetFragment.setRearSync(0);
                presetFragment.setSwSync(0);
                presetFragment.setBSync(0);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.log("MainActivity", "onServiceDisconnected Service: " + btService.toString());
                btService = null;
            }
        };
    }

    private class AudioServiceHelper {
        private Context context;

        public AudioServiceHelper(Context ctx) {
            context = ctx;
        }

        public void bindAudioService() {
            Intent intent = new Intent(context, AudioPlayService.class);
            MainActivity.this.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        public void unbindAudioService() {
            MainActivity.this.unbindService(serviceConnection);
        }

        private ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The player fragment gets the local audio service as soon as it is bound.
                audioPlayService = ((AudioPlayService.AudioPlayBinder) service).getService();
                musicPlayerFragment.bindAudioService(audioPlayService);
                Logger.log("MainActivity", "onServiceConnected Service: " + audioPlayService.toString());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.log("MainActivity", "onServiceDisconnected Service: " + audioPlayService.toString());
                audioPlayService = null;
            }
        };
    }

    private void handleBackPress() {
        // Any page goes back to the main page. On the main page, an exit prompt (type 0) opens
        // instead.
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                mode = 6;
                switchUI();
                break;
            }
            case 6: {
                showMessageDialog(0,
                    getResources().getString(R.string.exit_warn));
                break;
            }
        }
    }

    private boolean recoverMusicPlayerInfo() {
        int savedFolderCount = (Integer) Preferences.get(this, "app_data", "folder_max", 0);
        int savedTrackCount = (Integer) Preferences.get(this, "app_data", "track_max", 0);
        Logger.log("MainActivity", String.format("===== recoverMusicPlayerInfo: folderMax:%d, trackMax:%d", savedFolderCount, savedTrackCount));
        Logger.log("MainActivity", String.format("===== recoverMusicPlayerInfo: mTrackTotal:%d", trackTotal));
        // Recovery needs positive saved counts and a saved track count equal to the device's
        // current total. Example: 120 saved and 120 reported is recovered, while 121 reported
        // forces a reload.
        if (!(savedFolderCount > 0 && savedTrackCount > 0 && savedTrackCount == trackTotal)) {
            return false;
        }
        // Ten tracks or fewer are never recovered from storage and always reload from the device.
        if (savedTrackCount <= 10) {
            return false;
        }
        MusicFileOperator.recoverMusicFolderInfo(this, btService);
        MusicFileOperator.recoverMusicTrackInfo(this, btService);
        return true;
    }

    private void saveMusicPlayerInfo() {
        Logger.log("MainActivity", String.format("===== saveMusicPlayerInfo: mTrackTotal:%d", trackTotal));
        // The saved counts are what recoverMusicPlayerInfo checks against trackTotal next time.
        Preferences.put(this, "app_data", "folder_max", btService.getFolderCount());
        Preferences.put(this, "app_data", "track_max", trackTotal);
        MusicFileOperator.saveMusicFolderInfo(this, btService);
        MusicFileOperator.saveMusicTrackInfo(this, btService);
    }

    private void setDeviceSyncEnabled(boolean enabled) {
        btService.startSync(enabled);
    }

    private void startBTService(String address) {
        Logger.log("MainActivity", "startBTService: " + address);
        // Both the connection helper and A2DP get the address before the service is configured and
        // told to connect.
        bluetoothHelper.setAddress(address);
        a2dpManager.setAddress(address);
        btService.setParamRange(4024, 4024);
        btService.setDeviceModel(ChannelConfig.deviceModel);
        btService.setParamCount(4016);
        btService.connect(address);
    }

    private void loadDeviceSettings() {
        // Reads everything the pages need from the device cache: the DSP state from 4000, the
        // volume unpacked for the page, the inputs with the same clash rule as pollInputState, the
        // call mode, and the Q range. Parameters that are not yet known keep their defaults from
        // the check on value 0.
        int val = btService.getParam(4000);
        if (val > 0) {
            ChannelConfig.dspState = 1;
        } else {
            ChannelConfig.dspState = 0;
        }
        int volumeVal = btService.getParam(1800);
        volumeVal = DspUtils.unpackLevel(volumeVal);
        musicPlayerFragment.setVolume(volumeVal);
        val = btService.getParam(4020);
        val &= 0x0f;
        if (val > 0) {
            inputMode = val & 0x0f;
            inputMode2 = btService.getParam(4021);
            if ((inputMode == 2 || inputMode == 5 || inputMode == 6 || inputMode == 7)
                    && (inputMode2 == 2 || inputMode2 == 5 || inputMode2 == 6 || inputMode2 == 7)) {
                savedInputMode2 = inputMode2;
                inputMode2 = 0;
                btService.putParam(4021, inputMode2);
            }
            titleBarFragment.setInput(inputMode);
            mainFragment.setInput(inputMode);
            mainFragment.setSecondInput(inputMode2);
            musicPlayerFragment.setMainInput(inputMode);
            musicPlayerFragment.setSubInput(inputMode2);
            // Unlike pollInputState, a change here pauses local playback when output 1 or 2 was on
            // input 2. It does not connect A2DP or start device playback.
            if (inputMode != lastInputMode || inputMode2 != lastInputMode2) {
                if (lastInputMode == 2 || lastInputMode2 == 2) {
                    musicPlayerFragment.pauseAudioPlayback();
                }
                lastInputMode = inputMode;
                lastInputMode2 = inputMode2;
            }
        }
        callingMode = btService.getParam(4014);
        // Example: a stored 0 or 7 shows as call mode 1.
        if (callingMode == 0 || callingMode > 6) {
            callingMode = 1;
        }
        mainFragment.setCallMode(callingMode);
        presetFragment.setCallMode(callingMode);
        val = btService.getParam(ChannelIds.eqQAddr[0]);
        // bit 15 of the Q value selects the extended Q range
        if ((val & 0x8000) > 0) {
            DspUtils.qHighRange = true;
        } else {
            DspUtils.qHighRange = false;
        }
        for (int i = 0; i < ChannelConfig.channelCount; i++) {
            btService.setChannelState(i, false);
        }
        mainFragment.refresh();
        outputFragment.refreshAll();
        generalFragment.refresh();
        eqFragment.refresh();
        presetFragment.refresh();
        mixerFragment.refresh();
        musicPlayerFragment.refresh();
        currentCluster = 0;
        mediaAvailable = btService.hasMedia();
        musicPlayerFragment.setMediaAvailable(mediaAvailable);
        // On the first load, six preset names are requested, and onPresetNamesUpdate closes the
        // dialog when they arrive. On later loads polling is already running, so the dialog closes
        // now and the music list is flagged for rebuild.
        if (timerRunning) {
            refreshRequested = true;
            dismissProgressDialog();
        } else {
            for (int i = 0; i < 6; i++) {
                btService.requestPresetName(i);
            }
        }
        startTimerThread();
        titleBarFragment.setConnected(true);
        musicPlayerFragment.setConnected(true);
    }

    private void setLocalEfxDownload(int type) {
        int count = 0;
        // Covers four EQ groups and every band. The table row for group i and effect type is i +
        // type * 8. Example: type 1, group 2 is row 10. Gain, frequency and Q are each written
        // only when the device value differs, and count tallies the writes for the download check.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < ChannelConfig.eqBandCount; j++) {
                int val = 0;
                double div = 0;
                double qFactor;
                if (ChannelConfig.eqBandCount == 15) {
                    val = DspUtils.efxGains15[i + type * 8][j];
                    div = DspUtils.bandFreqs15[j];
                    // Q is fixed per table size: 1.2 for the 15-band layout and 7.6 otherwise.
                    qFactor = 1.2f;
                } else {
                    val = DspUtils.efxGains[i + type * 8][j];
                    div = DspUtils.bandFreqs[j];
                    qFactor = 7.6f;
                }
                int memAddr = ChannelIds.eqGainAddr[i] + j * 4;
                int curVal = btService.getParam(memAddr);
                if (curVal != val) {
                    btService.setParam(memAddr, val);
                    count++;
                }
                memAddr = ChannelIds.eqFreqAddr[i] + j * 4;
                curVal = btService.getParam(memAddr);
                if (curVal != div) {
                    btService.setParam(memAddr, (int) div);
                    count++;
                }
                memAddr = ChannelIds.eqQAddr[i] + j * 4;
                curVal = btService.getParam(memAddr);
                // In the extended Q range, bit 15 is cleared before the raw value is scaled and
                // rounded to a table entry for comparison. The new value gets bit 15 set again.
                if (DspUtils.qHighRange) {
                    curVal &= 0x7fff;
                }
                double gain = DspUtils.qScale * curVal;
                double convGain;
                if (DspUtils.qHighRange) {
                    convGain = DspUtils.qValuesHigh[DspUtils.indexOfQ(DspUtils.roundQ((int) gain))];
                } else {
                    convGain = DspUtils.qValues[DspUtils.indexOfQ(DspUtils.roundQ((int) gain))];
                }
                if (convGain != qFactor) {
                    gain = DspUtils.qToRaw(qFactor) / DspUtils.qScale;
                    val = (int) gain;
                    if (DspUtils.qHighRange) {
                        val |= 0x8000;
                    }
                    btService.setParam(memAddr, val);
                    count++;
                }
            }
        }
        Logger.log("MainActivity", "setLocalEFXDownload count:" + count);
        if (count > 0) {
            btService.downloadParams(false);
        }
    }

    private void startMusicPlayerReload() {
        // Folder info is requested one second after the cached music info is cleared.
        // reloadPending makes the next onTrackId3Update choose between the stored list and a full
        // device reload.
        resetFolderCounter();
        btService.clearMusicInfo();
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btService.requestFolderInfo();
            }
        }, 1000L);
        reloadPending = true;
        musicPlayerFragment.setListTitle(0,
            getResources().getString(R.string.folder_list));
        musicPlayerFragment.clearList();
        musicPlayerFragment.clearPlayingItem();
    }

    private void startFolderReload() {
        // Unlike startMusicPlayerReload, the loaded flag is cleared and folder info is requested
        // at once. clearPending makes the next onTrackId3Update discard the stored counts and
        // reload from the device.
        trackListLoaded = false;
        resetFolderCounter();
        btService.clearMusicInfo();
        btService.requestFolderInfo();
        clearPending = true;
        musicPlayerFragment.setListTitle(0,
            getResources().getString(R.string.folder_list));
        musicPlayerFragment.clearList();
        musicPlayerFragment.clearPlayingItem();
    }

    private void playRandomTrack() {
        // Math.random is below 1, so the index falls in 0 to count - 1. Example: 50 tracks gives 0
        // to 49. With a loaded list the service's available-track count is used, and otherwise its
        // plain track count. A count of 0 or less plays nothing.
        if (trackListLoaded) {
            if (btService.getAvailableTrackCount() <= 0) {
                return;
            }
            int idx = (int) (Math.random() * btService.getAvailableTrackCount());
            Logger.log("MainActivity", "****** setRandomPlay available: " + btService.getAvailableTrackCount());
            Logger.log("MainActivity", "****** setRandomPlay track: " + idx);
            btService.playTrack(idx);
        } else {
            if (btService.getTrackCount() <= 0) {
                return;
            }
            int idx = (int) (Math.random() * btService.getTrackCount());
            Logger.log("MainActivity", "****** setRandomPlay available: " + btService.getTrackCount());
            Logger.log("MainActivity", "****** setRandomPlay track: " + idx);
            btService.playTrack(idx);
        }
    }

    private void startTimerThread() {
        // Starts a new thread only when none is running. stopTimerThread only clears the flag, so
        // the thread ends after waking from its current one-second sleep without posting again.
        if (!timerRunning) {
            Logger.log("MainActivity", "timerReadThreadStart");
            timerRunning = true;
            timerThread = new TimerThread();
            timerThread.start();
        }
    }

    private void stopTimerThread() {
        Logger.log("MainActivity", "timerReadThreadStop");
        timerRunning = false;
    }

    private class TimerThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Posts one poll message and then sleeps a second. An interrupt only logs and the loop
            // goes on.
            while (timerRunning) {
                sendUiMessage(0);
                try {
                    sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logger.log("MainActivity", "TimerReadThread Over!");
        }
    }

    private void applySoundAll(int mode) {
        outputFragment.applyAll(mode);
        generalFragment.applyAll(mode);
        eqFragment.applyAll(mode);
    }

    private void syncSoundPair(int src, int dst) {
        // Copies channel src onto dst in the output, general and EQ fragments, and redraws each
        // one after its copy.
        outputFragment.syncChannel(src, dst);
        outputFragment.refreshAll();
        generalFragment.syncChannel(src, dst);
        generalFragment.refresh();
        eqFragment.syncChannel(src, dst);
        eqFragment.refresh();
    }

    private boolean isQFactorCheckNeeded() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        bluetoothHelper.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.log("MainActivity", "APP横屏处理");
            if (mode == 2) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        eqFragment.relayout();
                        eqFragment.refresh();
                    }
                }, 100L);
            }
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                Logger.log("MainActivity", "APP竖屏处理");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Logger.log("MainActivity", "onCreate");
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // A start in landscape is turned to portrait. Only the EQ page asks for landscape later.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            Logger.log("MainActivity", "APP横屏!");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        titleBarFragment = new TitleBarFragment();
        titleBarFragment.setListener(titleBarListener);
        mainFragment = new MainFragment();
        mainFragment.setListener(mainListener);
        outputFragment = new RouterFragment();
        outputFragment.setCallback(outputListener);
        generalFragment = new GeneralFragment();
        generalFragment.setListener(generalListener);
        eqFragment = new EqualizerFragment();
        eqFragment.setListener(eqListener);
        presetFragment = new PresetFragment();
        presetFragment.setListener(presetListener);
        mixerFragment = new MixerFragment();
        mixerFragment.setController(mixerListener);
        musicPlayerFragment = new MusicPlayerFragment();
        musicPlayerFragment.setPlayerListener(musicPlayerListener);
        // All eight fragments are added in one transaction and stay added. switchUI only shows and
        // hides them, and each listener is set before the transaction commits.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.layout_titlebar, titleBarFragment);
        ft.add(R.id.layout_main, mainFragment);
        ft.add(R.id.layout_output, outputFragment);
        ft.add(R.id.layout_general, generalFragment);
        ft.add(R.id.layout_eq, eqFragment);
        ft.add(R.id.layout_setting, presetFragment);
        ft.add(R.id.layout_mixer, mixerFragment);
        ft.add(R.id.layout_musicplayer, musicPlayerFragment);
        ft.commit();
        toastHelper = new ToastHelper(this);
        bluetoothHelper = new BluetoothHelper(this);
        // Both services are bound with BIND_AUTO_CREATE. Their connections fill btService and
        // audioPlayService later, on the main thread.
        bluetoothHelper.bindBtService();
        audioServiceHelper = new AudioServiceHelper(this);
        audioServiceHelper.bindAudioService();
        a2dpManager = new A2dpManager(this);
        a2dpManager.setListener(a2dpListener);
        // The permission helper exists only on API 23 and later. releaseResources and
        // showLocationDialog check the same level before using it.
        if (Build.VERSION.SDK_INT >= 23) {
            permissionHelper = new PermissionHelper(this, permissionCallback);
        }
        ActivityInitializer.init(this);
    }

    @Override
    protected void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to the same page logic as the title bar's back button, and the default
        // handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        logPause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 2560 is handled. A granted read-storage permission (result 0) loads
        // the local music list.
        if (requestCode == 2560) {
            if (grantResults != null && permissions != null) {
                for (int i = 0; i < grantResults.length; i++) {
                    Logger.log("MainActivity", String.format("permissions[%d]: ", i) + permissions[i]
                        + String.format(" grantResults: %d", grantResults[i]));
                    if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i] == 0) {
                        musicPlayerFragment.loadLocalMusic();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        handleResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        logStart();
    }

    @Override
    protected void onStop() {
        handleStop();
        super.onStop();
    }

    private void releaseResources() {
        Logger.log("MainActivity", "onDestroy");
        // Polling stops, and pending posts and poll messages are removed, before the services are
        // unbound.
        stopTimerThread();
        uiHandler.removeCallbacksAndMessages(null);
        // permissionHelper was created only on API 23 and later, so it is released under the same
        // check.
        if (Build.VERSION.SDK_INT >= 23) {
            permissionHelper.release();
        }
        bluetoothHelper.unbindBtService();
        audioServiceHelper.unbindAudioService();
    }

    private void logPause() {
        Logger.log("MainActivity", "onPause");
    }

    private void handleResume() {
        Logger.log("MainActivity", "onResume");
        // Re-enables progress dialogs. If the EQ page is showing, it is refreshed 100 ms later.
        paused = false;
        if (mode == 2) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    eqFragment.refresh();
                }
            }, 100L);
        }
    }

    private void logStart() {
        Logger.log("MainActivity", "onStart");
    }

    private void handleStop() {
        Logger.log("MainActivity", "onStop");
        // From here until handleResume, showProgressDialog adds no dialogs.
        paused = true;
    }

    private void initDspDefaults() {
        // Seeds the service's cache with the current input, a master level of packLevel(false,
        // 106), a level of packLevel(false, 100) for each channel and eight fixed default values.
        // Every channel is marked off, and the EQ fragment loads its defaults. This runs before
        // the pages are first refreshed in onServiceConnected.
        btService.putParam(4020, inputMode);
        int level = DspUtils.packLevel(false, 106);
        btService.putParam(ChannelIds.masterLevelAddr[0], level);
        int volume = DspUtils.packLevel(false, 100);
        for (int i = 0; i < ChannelConfig.channelCount; i++) {
            btService.putParam(ChannelIds.level[i], volume);
        }
        btService.putParam(ChannelIds.defaultParamAddr[0], 6);
        btService.putParam(ChannelIds.defaultParamAddr[1], 12);
        btService.putParam(ChannelIds.defaultParamAddr[2], 17);
        btService.putParam(ChannelIds.defaultParamAddr[3], 22);
        btService.putParam(ChannelIds.defaultParamAddr[4], 27);
        btService.putParam(ChannelIds.defaultParamAddr[5], 28);
        btService.putParam(ChannelIds.defaultParamAddr[6], 0);
        btService.putParam(ChannelIds.defaultParamAddr[7], 0);
        for (int i = 0; i < ChannelConfig.channelCount; i++) {
            btService.setChannelState(i, false);
        }
        eqFragment.loadDefaults();
    }

}

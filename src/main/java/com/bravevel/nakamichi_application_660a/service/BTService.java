package com.bravevel.nakamichi_application_660a.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.dsp.core.config.ChannelConfig;
import app.dsp.core.config.ChannelIds;
import app.dsp.core.util.DspUtils;
import app.dsp.core.util.Logger;

/**
 * The link to the amplifier over classic Bluetooth (SPP), its parameter table and its USB music.
 * Callbacks reach BTServiceCallback on the main thread.
 *
 * Frame: 0xAA, cmd, len (2 bytes), payload, sum (low byte of cmd + both len bytes + payload).
 * Numbers are big-endian 16-bit unless said, strings UTF-8 to the end of the payload.
 * App to device: 01 WRITE addr,val; 02 READ addr,count (-> 03); 04 BULK addr,vals (-> 05 addr);
 * 06 NAME i(1) (-> 06 i(1),name); 07 SAVE i(1),name (-> 07 i(1)); 08 CALLMODE m(1) (-> 08 m(1),
 * then 09); 11 PLAYENABLE on(1); 12 PLAYCMD cmd(1); 13 PLAYTRACK index; 15 FOLDERINFO (-> 16 name,
 * 17 index,name); 18 COUNTS (-> 18 folders,tracks); 19 FOLDER i (-> 19 i,start,num,name);
 * 1A TRACK i (-> 1A i,folder,cluster(4),name).
 * Device pushes: 03 VALUES addr,vals; 0A RELOAD; 10 MEDIA has(1),state(1); 14 STATUS play(1),
 * repeat(1),random(1),scan(1),min(1),sec(1),totalMin(1),totalSec(1),number(2),total(2),cluster(4).
 *
 * The table, sync and download move on the reader thread; the music lists change only on the
 * main thread, where the callbacks run.
 */
public class BTService extends Service {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** Addresses per READ or BULK frame. */
    private static final int CHUNK = 64;

    /** The left and right router items of each of the 14 slots. */
    private static final int[][] SLOT_ITEMS = {
            {1, 7}, {2, 8}, {3, 9}, {4, 10}, {5, 11}, {6, 12}, {13, 18},
            {14, 19}, {15, 20}, {16, 21}, {17, 22}, {23, 24}, {25, 26}, {27, 28}
    };

    // Messages to the main thread, one per callback.
    private static final int DOWNLOAD_OK = 0, PROGRESS = 1, CONNECTED = 2, CONNECT_FAIL = 3,
            RELOADING = 4, RELOAD_OK = 5, DISCONNECTED = 6, PRESET_NAME = 7, MEDIA_STATE = 8,
            PRESET_SAVED = 9, DOWNLOADING = 10, PLAY_STATE = 11, CALL_SAVED = 12, CALL_OK = 13,
            CLUSTER = 14, VOLUME = 15, PLAY_MODE = 16, PLAY_TIME = 17, TOTAL_TIME = 18,
            TRACK_POSITION = 19, TRACK_INFO = 20, FOLDER_ID3 = 21, FOLDER_INFO = 22, TRACK_ID3 = 23,
            MUSIC_OVER = 24, CALL_CHANGING = 25;

    private static final MusicFolderInfo NO_FOLDER = new MusicFolderInfo(0, 0, "");
    private static final MusicTrackInfo NO_TRACK = new MusicTrackInfo(0, "", -1);

    private final IBinder binder = new BTServiceBinder();
    private BTServiceCallback callback;
    private BluetoothAdapter adapter;
    /** True from startScan until stopScan or the search's end: only that search is reported. */
    private boolean scanning;

    private BluetoothSocket socket;
    private OutputStream out;
    private volatile Thread reader;
    private volatile boolean connected;
    private volatile boolean initialized;
    private int[] params = new int[4024];
    private int[] lastParams = new int[4024];
    /** Addresses 0 .. syncCount - 1 are read back by a sync, 0 .. paramCount - 1 sent by a download. */
    private int syncCount = 4024;
    private int paramCount = 4016;
    /** The first address of the chunk on its way, -1 when no sync or download runs. */
    private volatile int syncAddr = -1;
    private volatile int downloadAddr = -1;
    private boolean[] updating = new boolean[ChannelConfig.channelCount];

    private final String[] presetNames = {"", "", "", "", "", ""};
    private final String[] savingNames = new String[6];

    private volatile boolean hasMedia;
    private volatile int mediaState;
    private volatile int trackCount;
    /** Reload progress on the reader thread: counts from COUNTS and the next entries to ask. */
    private volatile boolean musicLoading;
    private int folderTotal;
    private int trackTotal;
    private int nextFolder;
    private int nextTrack;

    private List<MusicFolderInfo> folders = new ArrayList<>();
    private List<MusicTrackInfo> tracks = new ArrayList<>();
    private int lastFolderIndex = -1;
    private MusicFolderInfo currentFolder = NO_FOLDER;
    private MusicTrackInfo currentTrack = NO_TRACK;

    public class BTServiceBinder extends Binder {
        public BTService getService() {
            return BTService.this;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_OK: callback.onDSPDownloadSuccess(true); break;
                case PROGRESS: callback.onProgress(msg.arg1); break;
                case CONNECTED: callback.onDeviceConnected(); break;
                case CONNECT_FAIL: callback.onDeviceConnectFail(); break;
                case RELOADING: callback.onReloading(); break;
                case RELOAD_OK: callback.onReloadSuccess(); break;
                case DISCONNECTED: callback.onDeviceDisconnected(); break;
                case PRESET_NAME: callback.onPresetNamesUpdate((byte[]) msg.obj); break;
                case MEDIA_STATE: callback.onMediaStateUpdate(); break;
                case PRESET_SAVED: callback.onPresetSaved(); break;
                case DOWNLOADING: callback.onDownloading(); break;
                case PLAY_STATE: callback.onPlayStateUpdate(msg.arg1, msg.arg2); break;
                case CALL_SAVED: callback.onCallModeSaved(msg.arg1); break;
                case CALL_OK: callback.onCallModeOk(); break;
                case CALL_CHANGING: callback.onCallModeChanging(); break;
                case CLUSTER: callback.onClusterUpdate(msg.arg1); break;
                case VOLUME: callback.onVolumeUpdate(msg.arg1); break;
                case PLAY_MODE: callback.onPlayModeUpdate(msg.arg1, msg.arg2); break;
                case PLAY_TIME: callback.onPlayTimeUpdate(msg.arg1, msg.arg2); break;
                case TOTAL_TIME: callback.onTotalTimeUpdate(msg.arg1, msg.arg2); break;
                case TRACK_POSITION: callback.onTrackPositionUpdate(msg.arg1, msg.arg2); break;
                case FOLDER_ID3:
                    currentFolder = new MusicFolderInfo(0, 0, (String) msg.obj);
                    callback.onFolderId3Update();
                    break;
                case TRACK_ID3: {
                    // The device names the track by index; its cluster and folder are known once
                    // that track is loaded.
                    MusicTrackInfo loaded = getTrackInfo(msg.arg1);
                    currentTrack = new MusicTrackInfo(loaded.getTrackCluster(), (String) msg.obj, loaded.getFolderIndex());
                    callback.onTrackId3Update();
                    break;
                }
                // Entries from a reload cleared meanwhile are dropped: only the next index is taken.
                case FOLDER_INFO:
                    if (musicLoading && msg.arg1 == folders.size()) {
                        folders.add((MusicFolderInfo) msg.obj);
                        lastFolderIndex = msg.arg1;
                        callback.onFolderInfoUpdate(msg.arg1);
                    }
                    break;
                case TRACK_INFO:
                    if (musicLoading && msg.arg1 == tracks.size()) {
                        tracks.add((MusicTrackInfo) msg.obj);
                        callback.onTrackInfoUpdate(msg.arg1);
                    }
                    break;
                case MUSIC_OVER:
                    musicLoading = false;
                    callback.onMusicPlayerReloadOver();
                    break;
            }
        }
    };

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!scanning) {
                return;
            }
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                callback.onBTScanUpdate(device.getAddress());
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                scanning = false;
                callback.onBTScanOver();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(scanReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(scanReceiver);
        disconnect();
        // Reports still queued, such as the disconnect's, would reach an activity already gone.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setCallback(BTServiceCallback callback) {
        this.callback = callback;
    }

    private void report(int what, int arg1, int arg2, Object obj) {
        mainHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }

    private void report(int what) {
        report(what, 0, 0, null);
    }

    public void startScan() {
        scanning = true;
        adapter.startDiscovery();
    }

    public void stopScan() {
        scanning = false;
        adapter.cancelDiscovery();
    }

    /** The protocol has no frame for the model: it is only logged. */
    public void setDeviceModel(String model) {
        Logger.log("BTService", "model " + model);
    }

    public void connect(final String address) {
        Logger.log("BTService", "connect " + address);
        initialized = false;
        callback.onDeviceConnecting();
        new Thread() {
            @Override
            public void run() {
                try {
                    BluetoothSocket s = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                    socket = s;
                    out = s.getOutputStream();
                    connected = true;
                    reader = new ReaderThread(s.getInputStream());
                    reader.start();
                    report(CONNECTED);
                } catch (IOException e) {
                    Logger.log("BTService", "connect failed: " + e);
                    report(CONNECT_FAIL);
                }
            }
        }.start();
    }

    public void disconnect() {
        if (connected) {
            closeLink();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The reader is dropped first so that its ending is not taken for a lost link; the interrupt
     * also frees a read that closing the socket leaves blocked.
     */
    private synchronized void closeLink() {
        // The user's disconnect and the reader's end of link may both get here.
        if (!connected) {
            return;
        }
        Thread r = reader;
        reader = null;
        connected = false;
        syncAddr = -1;
        downloadAddr = -1;
        musicLoading = false;
        out = null;
        try {
            socket.close();
        } catch (IOException e) {
            Logger.log("BTService", "close: " + e);
        }
        r.interrupt();
        report(DISCONNECTED);
    }

    private synchronized void send(int cmd, byte[] payload) {
        if (out == null) {
            return;
        }
        byte[] frame = new byte[payload.length + 5];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) cmd;
        frame[2] = (byte) (payload.length >> 8);
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        int sum = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            sum += frame[i] & 0xff;
        }
        frame[frame.length - 1] = (byte) sum;
        try {
            out.write(frame);
            out.flush();
        } catch (IOException e) {
            Logger.log("BTService", "send: " + e);
        }
    }

    private static byte[] words(int... values) {
        byte[] bytes = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            bytes[i * 2] = (byte) (values[i] >> 8);
            bytes[i * 2 + 1] = (byte) values[i];
        }
        return bytes;
    }

    private static int word(byte[] p, int i) {
        return ((p[i] & 0xff) << 8) | (p[i + 1] & 0xff);
    }

    private static String text(byte[] p, int from) {
        return new String(p, from, p.length - from, StandardCharsets.UTF_8).trim();
    }

    private class ReaderThread extends Thread {
        private final DataInputStream in;

        ReaderThread(InputStream stream) {
            in = new DataInputStream(stream);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    if (in.readUnsignedByte() != 0xAA) {
                        continue;
                    }
                    int cmd = in.readUnsignedByte();
                    int len = in.readUnsignedShort();
                    byte[] payload = new byte[len];
                    in.readFully(payload);
                    int sum = cmd + (len >> 8) + (len & 0xff);
                    for (byte b : payload) {
                        sum += b & 0xff;
                    }
                    // A frame whose sum is wrong is dropped.
                    if ((sum & 0xff) == in.readUnsignedByte()) {
                        handleFrame(cmd, payload);
                    }
                }
            } catch (IOException e) {
                if (reader == this) {
                    Logger.log("BTService", "link lost: " + e);
                    closeLink();
                }
            }
        }
    }

    /** Runs on the reader thread. */
    private void handleFrame(int cmd, byte[] p) {
        switch (cmd) {
            case 0x03: onValues(word(p, 0), p); break;
            case 0x05: onBulkDone(word(p, 0)); break;
            case 0x06:
                presetNames[p[0]] = text(p, 1);
                report(PRESET_NAME, 0, 0, p);
                break;
            case 0x07:
                presetNames[p[0]] = savingNames[p[0]];
                report(PRESET_SAVED);
                break;
            case 0x08:
                params[4014] = p[0] + 1;
                report(CALL_SAVED, p[0], 0, null);
                break;
            case 0x09: report(CALL_OK); break;
            case 0x0A: startSync(true); break;
            case 0x10:
                hasMedia = p[0] != 0;
                mediaState = p[1] & 0xff;
                report(MEDIA_STATE);
                break;
            case 0x14:
                // Statuses come once a second while play is enabled.
                trackCount = word(p, 10);
                report(PLAY_STATE, p[0] & 0xff, p[1] & 0xff, null);
                report(PLAY_MODE, p[2] & 0xff, p[3] & 0xff, null);
                report(TOTAL_TIME, p[6] & 0xff, p[7] & 0xff, null);
                report(PLAY_TIME, p[4] & 0xff, p[5] & 0xff, null);
                report(TRACK_POSITION, word(p, 8), trackCount, null);
                report(CLUSTER, (word(p, 12) << 16) | word(p, 14), 0, null);
                break;
            case 0x16: report(FOLDER_ID3, 0, 0, text(p, 0)); break;
            case 0x17: report(TRACK_ID3, word(p, 0), 0, text(p, 2)); break;
            case 0x18:
                if (musicLoading) {
                    folderTotal = word(p, 0);
                    trackTotal = word(p, 2);
                    trackCount = trackTotal;
                    nextFolder = 0;
                    nextTrack = 0;
                    requestNextMusicInfo();
                }
                break;
            case 0x19:
                if (musicLoading && word(p, 0) == nextFolder) {
                    report(FOLDER_INFO, nextFolder++, 0, new MusicFolderInfo(word(p, 2), word(p, 4), text(p, 6)));
                    requestNextMusicInfo();
                }
                break;
            case 0x1A: {
                if (musicLoading && word(p, 0) == nextTrack) {
                    int cluster = (word(p, 4) << 16) | word(p, 6);
                    report(TRACK_INFO, nextTrack++, 0, new MusicTrackInfo(cluster, text(p, 8), word(p, 2)));
                    requestNextMusicInfo();
                }
                break;
            }
        }
    }

    /** The first number is the table size, the second how many addresses a sync reads back. */
    public void setParamRange(int tableSize, int syncSize) {
        if (tableSize != params.length) {
            params = new int[tableSize];
            lastParams = new int[tableSize];
        }
        syncCount = syncSize;
    }

    /** How many addresses downloadParams sends. */
    public void setParamCount(int count) {
        paramCount = count;
    }

    public int getParam(int addr) {
        return params[addr];
    }

    public void putParam(int addr, int val) {
        params[addr] = val;
    }

    public void setParam(int addr, int val) {
        lastParams[addr] = params[addr];
        params[addr] = val;
        send(0x01, words(addr, val));
    }

    public void requestParam(int addr) {
        send(0x02, words(addr, 1));
    }

    public void restoreParam(int addr) {
        params[addr] = lastParams[addr];
        send(0x01, words(addr, params[addr]));
    }

    private void onValues(int addr, byte[] p) {
        int count = (p.length - 2) / 2;
        for (int i = 0; i < count; i++) {
            params[addr + i] = word(p, 2 + i * 2);
        }
        if (addr <= 1800 && 1800 < addr + count) {
            report(VOLUME, DspUtils.unpackLevel(params[1800]), 0, null);
        }
        int start = syncAddr;
        if (start >= 0 && addr == start && count == Math.min(CHUNK, syncCount - start)) {
            syncAddr = start + count;
            report(PROGRESS, syncAddr * 100 / syncCount, 0, null);
            if (syncAddr < syncCount) {
                send(0x02, words(syncAddr, Math.min(CHUNK, syncCount - syncAddr)));
            } else {
                syncAddr = -1;
                initialized = true;
                report(RELOAD_OK);
            }
        }
    }

    /** Reads the whole table back, a chunk at a time; each answer asks for the next. */
    public void startSync(boolean showReloading) {
        if (showReloading) {
            report(RELOADING);
        }
        syncAddr = 0;
        send(0x02, words(0, Math.min(CHUNK, syncCount)));
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Sends the table to the device a chunk at a time. The flag shows the download, as startSync's
     * does the reload.
     */
    public void downloadParams(boolean showDownloading) {
        if (showDownloading) {
            report(DOWNLOADING);
        }
        downloadAddr = 0;
        sendBulk(0);
    }

    private void sendBulk(int addr) {
        int[] values = new int[Math.min(CHUNK, paramCount - addr) + 1];
        values[0] = addr;
        System.arraycopy(params, addr, values, 1, values.length - 1);
        send(0x04, words(values));
    }

    private void onBulkDone(int addr) {
        int start = downloadAddr;
        if (start < 0 || addr != start) {
            return;
        }
        int next = start + Math.min(CHUNK, paramCount - start);
        report(PROGRESS, next * 100 / paramCount, 0, null);
        if (next < paramCount) {
            downloadAddr = next;
            sendBulk(next);
        } else {
            downloadAddr = -1;
            report(DOWNLOAD_OK);
        }
    }

    public void requestPresetName(int index) {
        send(0x06, new byte[]{(byte) index});
    }

    public String getPresetName(int index) {
        return presetNames[index];
    }

    /** The name is taken once the device confirms the save. */
    public void writePreset(int index, byte[] name) {
        savingNames[index] = new String(name, StandardCharsets.UTF_8).trim();
        byte[] payload = new byte[name.length + 1];
        payload[0] = (byte) index;
        System.arraycopy(name, 0, payload, 1, name.length);
        send(0x07, payload);
    }

    public void loadCallMode(int mode) {
        // Posted: the caller's own progress dialog is still being added.
        report(CALL_CHANGING);
        send(0x08, new byte[]{(byte) mode});
    }

    /**
     * state true holds the channel out of the slots as setChannelUpdating does; the activity
     * passes false for every channel once a load is done, which clears any hold.
     */
    public void setChannelState(int channel, boolean state) {
        setChannelUpdating(channel, state);
    }

    /** A channel whose router item is being rewritten takes part in no slot until it is done. */
    public void setChannelUpdating(int channel, boolean updating) {
        this.updating[channel] = updating;
    }

    public DspSlot getSlot(int i) {
        return new DspSlot(channelOfItem(SLOT_ITEMS[i][0]), channelOfItem(SLOT_ITEMS[i][1]));
    }

    private int channelOfItem(int item) {
        for (int ch = 0; ch < ChannelConfig.channelCount; ch++) {
            if (!updating[ch] && params[ChannelIds.router[ch]] == item) {
                return ch;
            }
        }
        return -1;
    }

    public int getLinkedChannel(int channel) {
        if (!DspSlot.isLinkActive()) {
            return -1;
        }
        for (int i = 0; i < SLOT_ITEMS.length; i++) {
            DspSlot slot = getSlot(i);
            if (slot.isLinked() && (slot.getSourceChannel() == channel || slot.getTargetChannel() == channel)) {
                return slot.getSourceChannel() + slot.getTargetChannel() - channel;
            }
        }
        return -1;
    }

    public boolean hasMedia() {
        return hasMedia;
    }

    /** The track form code of the playing file. */
    public int getMediaState() {
        return mediaState;
    }

    public void setMusicPlayEnabled(boolean enabled) {
        send(0x11, new byte[]{(byte) (enabled ? 1 : 0)});
    }

    public void sendPlayCommand(int cmd) {
        send(0x12, new byte[]{(byte) cmd});
    }

    public void playTrack(int index) {
        send(0x13, words(index));
    }

    public void requestFolderInfo() {
        send(0x15, new byte[0]);
    }

    /** Reads the counts, then every folder, then every track, one answer asking for the next. */
    public void reloadMusicInfo() {
        clearMusicInfo();
        musicLoading = true;
        send(0x18, new byte[0]);
    }

    /** Runs on the reader thread. */
    private void requestNextMusicInfo() {
        if (nextFolder < folderTotal) {
            send(0x19, words(nextFolder));
        } else if (nextTrack < trackTotal) {
            send(0x1A, words(nextTrack));
        } else {
            report(MUSIC_OVER);
        }
    }

    public void clearMusicInfo() {
        musicLoading = false;
        folders = new ArrayList<>();
        tracks = new ArrayList<>();
        lastFolderIndex = -1;
        currentFolder = NO_FOLDER;
        currentTrack = NO_TRACK;
    }

    public MusicFolderInfo getFolderInfo(int index) {
        return (index >= 0 && index < folders.size()) ? folders.get(index) : NO_FOLDER;
    }

    public MusicTrackInfo getTrackInfo(int index) {
        return (index >= 0 && index < tracks.size()) ? tracks.get(index) : NO_TRACK;
    }

    public MusicFolderInfo getCurrentFolderInfo() {
        return currentFolder;
    }

    public MusicTrackInfo getCurrentTrackInfo() {
        return currentTrack;
    }

    /** Folders loaded from the device or restored from the file. */
    public int getFolderCount() {
        return folders.size();
    }

    public int getLastFolderIndex() {
        return lastFolderIndex;
    }

    public void setLastFolderIndex(int index) {
        lastFolderIndex = index;
    }

    public int getFolderIndexOfCluster(int cluster) {
        int track = getTrackIndexOfCluster(cluster);
        return (track >= 0) ? tracks.get(track).getFolderIndex() : -1;
    }

    public int getTrackIndexOfCluster(int cluster) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getTrackCluster() == cluster) {
                return i;
            }
        }
        return -1;
    }

    /** The device's track count, as its last status or count answer gave it. */
    public int getTrackCount() {
        return trackCount;
    }

    /** Tracks loaded so far. */
    public int getAvailableTrackCount() {
        return tracks.size();
    }

    /** Used by MusicFileOperator to put back a saved list. */
    public void setFolderInfoList(List<MusicFolderInfo> list) {
        folders = list;
    }

    public void setTrackInfoList(List<MusicTrackInfo> list) {
        tracks = list;
    }
}

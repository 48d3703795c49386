/*
 * Stand-in for the DSP amplifier hardware. It speaks the amplifier link's frame format over the
 * two streams of a (shadow) Bluetooth socket, keeps a real parameter table with six presets and
 * six call modes, and plays a small USB media library built from a folder on disk.
 */
package amplifier;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The amplifier as the app sees it through the socket.
 */
public class DspAmplifier {

    private static final int SIZE = 4024;
    /** Presets and call modes hold the sound settings below this address; the system area above stays. */
    private static final int SOUND_SIZE = 4000;
    private static final int MAX_PAYLOAD = 2 + SIZE * 2;
    private static final int[] BAND_FREQS = {25, 40, 63, 100, 160, 250, 400, 630, 1000, 1600, 2500,
            4000, 6300, 10000, 16000};
    private static final int[] ROUTER_ITEMS = {6, 12, 17, 22, 27, 28, 0, 0};

    private final InputStream in;
    private final OutputStream out;
    private int[] table = defaults();
    private final int[][] presets = new int[6][];
    private final String[] names = new String[6];
    private final int[][] callModes = new int[6][];
    private final List<Folder> folders = new ArrayList<>();
    private final List<Track> tracks = new ArrayList<>();
    private boolean playEnabled;
    private boolean playing;
    private boolean repeatOne;
    private int current;
    private int elapsed;
    /** Set once the app has talked: from then on the media state goes out every second. */
    private boolean heard;
    private volatile boolean running;
    private Thread reader;
    private ScheduledExecutorService ticker;

    private static class Folder {
        String name;
        int start;
        int count;
    }

    private static class Track {
        String name;
        int folder;
        int seconds;
        int form;
    }

    public DspAmplifier(InputStream fromApp, OutputStream toApp) {
        in = fromApp;
        out = toApp;
        for (int i = 0; i < 6; i++) {
            resetPreset(i);
            callModes[i] = defaults();
        }
    }

    public synchronized void start() {
        running = true;
        // Every frame to the app leaves from the amplifier's own long-lived threads: a piped
        // stream counts the link as broken once the thread that last wrote into it has ended.
        ticker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "amplifier-ticker");
            t.setDaemon(true);
            return t;
        });
        ticker.execute(this::pushMedia);
        ticker.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
        reader = new Thread(this::readLoop, "amplifier-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void stop() {
        running = false;
        if (ticker != null) {
            ticker.shutdownNow();
        }
        if (reader != null) {
            reader.interrupt();
        }
    }

    public synchronized int param(int address) {
        return table[address];
    }

    /** Inserts the media in the folder, or removes it (null). */
    public synchronized void setMediaFolder(File folder) {
        folders.clear();
        tracks.clear();
        current = 0;
        elapsed = 0;
        if (folder != null) {
            File[] entries = folder.listFiles();
            if (entries == null) {
                entries = new File[0];
            }
            Arrays.sort(entries);
            addFolder(folder.getName(), entries);
            for (File sub : entries) {
                if (sub.isDirectory()) {
                    File[] files = sub.listFiles();
                    if (files != null) {
                        Arrays.sort(files);
                        addFolder(sub.getName(), files);
                    }
                }
            }
        }
        if (tracks.isEmpty()) {
            playing = false;
        }
        if (ticker != null) {
            ticker.execute(this::pushMedia);
        }
    }

    private void addFolder(String name, File[] files) {
        Folder f = new Folder();
        f.name = name;
        f.start = tracks.size();
        for (File file : files) {
            if (file.isFile()) {
                Track t = new Track();
                t.name = file.getName();
                t.folder = folders.size();
                t.seconds = (int) Math.max(1, file.length() / 16000);
                t.form = formOf(t.name);
                tracks.add(t);
            }
        }
        f.count = tracks.size() - f.start;
        if (f.count > 0) {
            folders.add(f);
        }
    }

    private static int formOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "mp3":
                return 1;
            case "wma":
                return 2;
            case "aac":
            case "m4a":
                return 3;
            case "flac":
                return 4;
            case "wav":
                return 5;
            default:
                return 0;
        }
    }

    private static int[] defaults() {
        int[] t = new int[SIZE];
        for (int i = 0; i < ROUTER_ITEMS.length; i++) {
            t[100 + i] = ROUTER_ITEMS[i];
        }
        for (int ch = 0; ch < 10; ch++) {
            t[120 + ch] = 100;
            for (int band = 0; band < BAND_FREQS.length; band++) {
                int base = 2000 + ch * 124 + band * 4;
                t[base] = 120;
                t[base + 1] = BAND_FREQS[band];
                t[base + 2] = 240;
            }
        }
        t[1800] = 25;
        t[4014] = 1;
        t[4020] = 2;
        t[4021] = 0;
        return t;
    }

    private void resetPreset(int index) {
        presets[index] = defaults();
        names[index] = "PRESET " + (index + 1);
    }


    private void readLoop() {
        try {
            while (running) {
                if (next() != 0xAA) {
                    continue;
                }
                int cmd = next();
                int len = (next() << 8) | next();
                if (len > MAX_PAYLOAD) {
                    continue;
                }
                byte[] payload = new byte[len];
                int sum = cmd + (len >> 8) + (len & 0xff);
                for (int i = 0; i < len; i++) {
                    payload[i] = (byte) next();
                    sum += payload[i] & 0xff;
                }
                if ((sum & 0xff) != next()) {
                    continue;
                }
                synchronized (this) {
                    heard = true;
                    try {
                        handle(cmd, payload);
                    } catch (IndexOutOfBoundsException e) {
                        // a payload too short for its command: the frame is skipped
                    }
                }
            }
        } catch (IOException e) {
            // stopped, or the app closed its end
        }
    }

    private int next() throws IOException {
        while (true) {
            try {
                int b = in.read();
                if (b < 0) {
                    throw new EOFException();
                }
                return b;
            } catch (EOFException e) {
                throw e;
            } catch (IOException e) {
                // A piped stream fails while the app's last writing thread is gone; it recovers
                // as soon as the app writes again.
                if (!running) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    throw new EOFException();
                }
            }
        }
    }

    private static int u16(byte[] p, int off) {
        return ((p[off] & 0xff) << 8) | (p[off + 1] & 0xff);
    }

    private static String text(byte[] p, int off) {
        return new String(p, off, p.length - off, StandardCharsets.UTF_8);
    }

    private void send(int cmd, Payload payload) {
        byte[] p = payload.toByteArray();
        byte[] f = new byte[p.length + 5];
        f[0] = (byte) 0xAA;
        f[1] = (byte) cmd;
        f[2] = (byte) (p.length >> 8);
        f[3] = (byte) p.length;
        System.arraycopy(p, 0, f, 4, p.length);
        int sum = 0;
        for (int i = 1; i < f.length - 1; i++) {
            sum += f[i] & 0xff;
        }
        f[f.length - 1] = (byte) sum;
        synchronized (out) {
            try {
                out.write(f);
                out.flush();
            } catch (IOException e) {
                // nobody reads the link any more: the frame is lost, as on a real line
            }
        }
    }

    /** A payload being built: bytes, 16-bit and 32-bit big-endian numbers, UTF-8 text. */
    private static class Payload extends ByteArrayOutputStream {
        Payload b(int v) {
            write(v);
            return this;
        }

        Payload w(int v) {
            return b(v >> 8).b(v);
        }

        Payload l(int v) {
            return w(v >>> 16).w(v);
        }

        Payload s(String s) {
            writeBytes(s.getBytes(StandardCharsets.UTF_8));
            return this;
        }
    }


    private void handle(int cmd, byte[] p) {
        switch (cmd) {
            case 0x01:
                write(u16(p, 0), u16(p, 2));
                break;
            case 0x02: {
                int addr = u16(p, 0);
                int end = Math.min(SIZE, addr + u16(p, 2));
                sendValues(addr, end);
                break;
            }
            case 0x04: {
                int addr = u16(p, 0);
                for (int i = 2; i + 1 < p.length && addr + i / 2 - 1 < SIZE; i += 2) {
                    table[addr + i / 2 - 1] = u16(p, i);
                }
                send(0x05, new Payload().w(addr));
                break;
            }
            case 0x06: {
                int index = p[0] & 0xff;
                send(0x06, new Payload().b(index).s(index < 6 ? names[index] : ""));
                break;
            }
            case 0x07: {
                int index = p[0] & 0xff;
                if (index < 6) {
                    presets[index] = Arrays.copyOf(table, SIZE);
                    names[index] = text(p, 1);
                }
                send(0x07, new Payload().b(index));
                break;
            }
            case 0x08:
                callMode(p[0] & 0xff);
                break;
            case 0x11:
                playEnabled = p[0] != 0;
                playing = playEnabled && !tracks.isEmpty();
                break;
            case 0x12:
                playCommand(p[0] & 0xff);
                break;
            case 0x13: {
                int index = u16(p, 0);
                if (index < tracks.size()) {
                    select(index);
                    playing = playEnabled;
                    pushStatus();
                }
                break;
            }
            case 0x15: {
                Track t = tracks.isEmpty() ? null : tracks.get(current);
                send(0x16, new Payload().s(t == null ? "" : folders.get(t.folder).name));
                send(0x17, new Payload().w(current).s(t == null ? "" : t.name));
                break;
            }
            case 0x18:
                send(0x18, new Payload().w(folders.size()).w(tracks.size()));
                break;
            case 0x19: {
                int index = u16(p, 0);
                Folder f = index < folders.size() ? folders.get(index) : null;
                send(0x19, f == null ? new Payload().w(index).w(0).w(0)
                        : new Payload().w(index).w(f.start).w(f.count).s(f.name));
                break;
            }
            case 0x1A: {
                int index = u16(p, 0);
                Track t = index < tracks.size() ? tracks.get(index) : null;
                send(0x1A, t == null ? new Payload().w(index).w(0).l(0)
                        : new Payload().w(index).w(t.folder).l(index + 1000).s(t.name));
                break;
            }
            default:
                break;
        }
    }

    private void sendValues(int from, int end) {
        Payload p = new Payload().w(from);
        for (int a = from; a < end; a++) {
            p.w(table[a]);
        }
        send(0x03, p);
    }

    /** One parameter written by the app, with the side effects of the control addresses. */
    private void write(int addr, int value) {
        if (addr >= SIZE) {
            return;
        }
        table[addr] = value;
        if (addr == 4006) {
            // the input of output 1 is read back from the low nibble of 4020
            table[4020] = (table[4020] & 0xfff0) | (value & 0x0f);
            sendValues(4020, 4021);
        } else if (addr == 4018) {
            if (value == 0xa5a6) {
                for (int i = 0; i < 6; i++) {
                    resetPreset(i);
                    callModes[i] = defaults();
                }
                table = defaults();
            } else if ((value & 0xff00) == 0xb500 && (value & 0xff) < 6) {
                resetPreset(value & 0xff);
            }
        } else if (addr == 241 && value < 6) {
            System.arraycopy(presets[value], 0, table, 0, SOUND_SIZE);
            table[241] = value;
            send(0x0A, new Payload());
        }
    }

    private void callMode(int mode) {
        if (mode < 6) {
            int old = table[4014] - 1;
            if (old >= 0 && old < 6) {
                callModes[old] = Arrays.copyOf(table, SIZE);
            }
            System.arraycopy(callModes[mode], 0, table, 0, SOUND_SIZE);
            table[4014] = mode + 1;
        }
        send(0x08, new Payload().b(mode));
        send(0x09, new Payload());
    }


    private void playCommand(int cmd) {
        int n = tracks.size();
        if (cmd == 5) {
            repeatOne = !repeatOne;
        } else if (n == 0) {
            return;
        } else if (cmd == 0) {
            playing = playEnabled;
        } else if (cmd == 1) {
            playing = false;
        } else if (cmd == 3) {
            select((current + n - 1) % n);
        } else if (cmd == 4) {
            select((current + 1) % n);
        }
        pushStatus();
    }

    private void select(int index) {
        int form = tracks.get(current).form;
        current = index;
        elapsed = 0;
        if (tracks.get(current).form != form) {
            pushMedia();
        }
    }

    private synchronized void tick() {
        if (playing && !tracks.isEmpty()) {
            if (elapsed >= tracks.get(current).seconds) {
                if (repeatOne) {
                    elapsed = 0;
                } else {
                    select((current + 1) % tracks.size());
                }
            } else {
                elapsed++;
            }
        }
        pushStatus();
        if (heard) {
            pushMedia();
        }
    }

    private void pushStatus() {
        if (!playEnabled || tracks.isEmpty()) {
            return;
        }
        Track t = tracks.get(current);
        send(0x14, new Payload().b(playing ? 2 : 3).b(repeatOne ? 8 : 0).b(0).b(0)
                .b(elapsed / 60).b(elapsed % 60).b(t.seconds / 60).b(t.seconds % 60)
                .w(current + 1).w(tracks.size()).l(current + 1000));
    }

    private synchronized void pushMedia() {
        send(0x10, new Payload().b(tracks.isEmpty() ? 0 : 1).b(tracks.isEmpty() ? 0 : tracks.get(current).form));
    }
}

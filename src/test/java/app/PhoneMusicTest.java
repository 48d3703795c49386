/*
 * Tests the phone-music page, which plays audio files from the phone's storage. When input 2 is
 * chosen, it also asks the phone's A2DP service to connect to the amplifier, so playback follows
 * the link state. Helpers answer the activity's permission request, replay A2DP state changes, and
 * flatten the track display into one string such as "1/3 Jazz c 00:00/01:05". playing() also
 * checks that the play button agrees with the audio service.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import com.bravevel.nakamichi_application_660a.R;

/** The phone's own music over Bluetooth audio (input 2). */
public class PhoneMusicTest extends AppTestBase {
    /**
     * These follow Android's profile connection states: 0 disconnected, 1 connecting, 2 connected.
     */
    private static final int CONNECTING = 1, CONNECTED = 2, DISCONNECTED = 0;

    /** Answers the start's permission request as the phone does. */
    private void grant(int result) {
        var r = shadowOf(activity).getLastRequestedPermission();
        // The request must carry code 2560, and every permission gets the same result: 0 for
        // granted or -1 for denied, as in PackageManager.
        assertEquals(2560, r.requestCode);
        int[] g = new int[r.requestedPermissions.length];
        java.util.Arrays.fill(g, result);
        activity.onRequestPermissionsResult(2560, r.requestedPermissions, g);
        phone.settle(100);
    }

    private void start() {
        grant(0);
        connect();
        phone.tap("btn_page_music");
    }

    /** The phone's Bluetooth stack tells an A2DP state. */
    private void a2dp(int state, BluetoothDevice device) {
        phone.a2dp(state, device);
        phone.settle(100);
    }

    private boolean playing() {
        CompoundButton b = view("btn_play_pause");
        // The button is absent while the music page is not shown; when present, its checked state
        // must match the service.
        assertTrue(b == null || b.isChecked() == phone.audioService.isPlaying());
        return phone.audioService.isPlaying();
    }

    /** Touches repeat; the icon shown after. */
    private int repeat() {
        phone.tap("btn_repeat");
        // Returns the drawable resource the background was built from, so callers compare it with
        // R.drawable ids.
        return shadowOf(view("btn_repeat").getBackground()).getCreatedFromResId();
    }

    private String track() {
        // Empty fields leave their spaces, giving "0/0   00:00/00:00" when nothing is loaded.
        return text("tv_track_now") + "/" + text("tv_track_all") + " " + text("tv_folder") + " "
                + text("tv_id3") + " " + text("tv_time_min") + text("tv_time_sec") + "/"
                + text("tv_time_total_min") + text("tv_time_total_sec");
    }

    @Test
    public void inputTwoOpensTheA2dpLinkWhoseStatePlaysAndPausesTheMusic() throws Exception {
        // The first argument is the duration in seconds: 200 shows as 03:20 and 65 as 01:05.
        phone.music(200, "Pop/a.mp3");
        start();
        // The phone's A2DP service notes whom it is asked to connect.
        List<String> asked = new ArrayList<>();
        phone.a2dpService((p, m, a) -> {
            if (m.getName().equals("connect")) {
                asked.add(((BluetoothDevice) a[0]).getAddress());
            }
            // Records each connect call's device address and lets the call return false.
            return false;
        });
        // Input 1 neither asks for a connection nor plays when the link comes up.
        phone.tap("tv_input_1");
        phone.settle(4000);
        a2dp(CONNECTED, phone.device);
        assertEquals("Bluetooth audio connected", toast());
        assertFalse(playing()); // not on input 2
        a2dp(DISCONNECTED, phone.device);
        assertTrue(asked.isEmpty());
        phone.tap("tv_input_2");
        phone.settle(4000);
        assertEquals(2, param(4006));
        // Input 2 writes 2 to parameter 4006 and asks to connect the amplifier exactly once.
        assertEquals(List.of(phone.AMPLIFIER), asked);
        a2dp(CONNECTED, phone.adapter.getRemoteDevice("00:11:22:33:44:66"));
        assertFalse(playing()); // another device's link
        a2dp(CONNECTING, phone.device);
        assertEquals("Bluetooth audio connecting…", toast());
        a2dp(CONNECTED, phone.device);
        assertEquals("Bluetooth audio connected", toast());
        assertTrue(playing());
        a2dp(DISCONNECTED, phone.device);
        assertEquals("Bluetooth audio disconnected", toast());
        assertFalse(playing());
    }

    @Test
    public void storageGrantLoadsTheMusicFolder() throws Exception {
        phone.music(200, "Pop/b.mp3", "Pop/a.mp3", "Pop/cover.jpg");
        // The Jazz track comes first, the upper-case .MP3 is accepted and the .jpg is not, giving
        // three tracks; a denied request leaves the page empty.
        phone.music(65, "Jazz/c.MP3");
        connect();
        phone.tap("btn_page_music");
        grant(-1);
        assertEquals("0/0   00:00/00:00", track());
        grant(0);
        assertEquals("1/3 Jazz c 00:00/01:05", track());
    }

    @Test
    public void musicPageDrivesThePlayer() throws Exception {
        phone.music(200, "Pop/a.mp3", "Pop/b.mp3");
        phone.music(65, "Pop/c.mp3");
        start();
        phone.tap("btn_play_pause");
        assertTrue(playing());
        phone.settle(2000);
        ProgressBar bar = view("music_progressbar");
        // After 2 s the time reads 00:02, and the bar, whose maximum is the track length 200,
        // reads 2.
        assertEquals("1/3 Pop a 00:02/03:20 2/200", track() + " " + bar.getProgress() + "/" + bar.getMax());
        phone.tap("btn_next");
        phone.tap("btn_next");
        assertEquals("3/3 Pop c 00:00/01:05", track());
        phone.tap("btn_prev");
        assertEquals("2/3 Pop b 00:00/03:20", track());
        assertTrue(playing());
        phone.tap("btn_play_pause");
        assertFalse(playing());
        phone.tap("btn_shuffle");
        assertTrue(this.<CompoundButton>view("btn_shuffle").isChecked() && phone.audioService.isShuffle());
        // Repeat cycles: the first touch gives repeat one and loop mode 2, the next gives repeat
        // all and loop mode 1.
        assertEquals(R.drawable.btn_repeat_1_normal, repeat());
        assertEquals(2, phone.audioService.getLoopMode());
        assertEquals(R.drawable.btn_repeat_all_normal, repeat());
        assertEquals(1, phone.audioService.getLoopMode());
    }

    @Test
    public void orderAtTheListsEnds() throws Exception {
        // With three two-second tracks, prev on the first wraps to 3 and next on the last wraps
        // back to 1.
        phone.music(2, "A/1.mp3", "A/2.mp3", "A/3.mp3");
        start();
        phone.tap("btn_prev");
        assertEquals("3", text("tv_track_now"));
        phone.tap("btn_next");
        assertEquals("1", text("tv_track_now"));
        phone.tap("btn_prev");
        phone.tap("btn_play_pause");
        phone.settle(2000);
        // Repeat all, the start: on to the first.
        assertEquals("1", text("tv_track_now"));
        assertTrue(playing());
        repeat();
        phone.tap("btn_prev");
        phone.settle(2000);
        // Repeat one: the last again, shuffle or not.
        assertEquals("3", text("tv_track_now"));
        phone.tap("btn_shuffle");
        phone.settle(2000);
        assertEquals("3", text("tv_track_now"));
        assertTrue(playing());
        // Shuffle: next is never the same track.
        for (int i = 0; i < 12; i++) {
            String now = text("tv_track_now");
            phone.tap("btn_next");
            assertNotEquals(now, text("tv_track_now"));
        }
    }
}

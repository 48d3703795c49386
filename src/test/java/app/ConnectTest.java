/*
 * Drives connection flows against the amplifier on the shared socket, with system Bluetooth events
 * sent as broadcasts. It covers the enable request, the device pick, a settings read checked word
 * by word, reconnecting by saved address, disconnecting, a lost link, and frame sums. Helpers wait
 * on conditions, and the poll thread is read by reflection.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.CompoundButton;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import app.dsp.core.util.Preferences;
import com.bravevel.nakamichi_application_660a.activity.MainActivity;
import start.Phone;

/** Connect, read the settings back, disconnect. */
public class ConnectTest extends AppTestBase {
    static final String FOUND = BluetoothDevice.ACTION_FOUND, OVER = BluetoothAdapter.ACTION_DISCOVERY_FINISHED;

    /** The device on USB (input 7) and call mode 3. */
    void usb() throws Exception {
        poke(4020, 7);
        poke(4014, 3);
    }

    /** Settles until the condition holds (10 s at most). */
    void until(BooleanSupplier c) {
        // 500 steps of 20 ms give the 10 seconds. If the condition never holds, it returns quietly
        // and the caller's next assert fails.
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
            phone.settle(20);
        }
    }

    /** The first connection, done once the settings are loaded. */
    void link() {
        connect();
        // The toggle is only checked once the settings read has finished.
        until(() -> checked("btn_connect"));
    }

    boolean checked(String name) {
        return ((CompoundButton) view(name)).isChecked();
    }

    boolean polling() throws Exception {
        // This reads a private field by name, so renaming it in MainActivity breaks these tests.
        Field f = MainActivity.class.getDeclaredField("timerThread");
        f.setAccessible(true);
        Thread t = (Thread) f.get(activity);
        // A missing or finished thread counts as not polling.
        return t != null && t.isAlive();
    }

    void scan(String action, BluetoothDevice device) {
        // This imitates the system's discovery events. A null device is passed for the finished
        // event.
        phone.app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        phone.settle(300);
    }

    @Test
    public void firstConnectionTurnsBluetoothOnPicksThePairedDeviceAndReadsItBack() throws Exception {
        usb();
        shadowOf(phone.adapter).setEnabled(false);
        phone.tap("btn_connect");
        IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        // The action and request code 1 are checked in one assert by joining them.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE + 1, ask.intent.getAction() + ask.requestCode);
        // The device list stays hidden until Bluetooth is turned on.
        assertFalse(shown(Phone.AMPLIFIER));
        shadowOf(phone.adapter).setEnabled(true);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        phone.settle(300);
        assertEquals("Location permission granted", text("tv_location_state"));
        phone.tap("btn_location_settings");
        // The location settings screen is opened with request code 2.
        assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        phone.tap(Phone.AMPLIFIER);
        assertTrue(ShadowToast.showedToast("Connecting…"));
        until(() -> shown("100%"));
        assertEquals("Reading the settings…100%", text("tv_progress_message") + text("tv_progress_percent"));
        phone.settle(2000);
        assertFalse(shown("tv_progress_message") || shown(Phone.AMPLIFIER));
        // Every address from 0 to 4023 must match between the amplifier and the service's copy.
        for (int a = 0; a < 4024; a++) {
            assertEquals("" + a, param(a), phone.btService.getParam(a));
        }
        assertTrue(checked("btn_connect") && checked("rb_main_call_3") && polling());
        assertEquals("USB", text("btn_input"));
        assertEquals("PRESET 6", phone.btService.getPresetName(5));
        assertEquals("PRESET 6", text("rb_main_preset_6"));
        // The picked device's address is saved for later reconnections.
        assertEquals(Phone.AMPLIFIER, Preferences.get(phone.app, "app_data", "bt_address", ""));
        // A search the app did not start is not reported.
        int toasts = ShadowToast.shownToastCount();
        scan(OVER, null);
        scan(FOUND, phone.device);
        assertEquals(toasts, ShadowToast.shownToastCount());
        phone.tap("btn_page_music");
        // The default media() gives no USB media.
        assertEquals("No media", text("tv_input_cover"));
    }

    @Test
    public void reconnectionScansForTheSavedAddress() throws Exception {
        // With a saved address, the toggle searches for it instead of showing the list.
        Preferences.put(phone.app, "app_data", "bt_address", Phone.AMPLIFIER);
        BluetoothDevice other = phone.adapter.getRemoteDevice("00:11:22:33:44:66");
        phone.tap("btn_connect");
        assertEquals("Searching for the device…", text("tv_progress_message"));
        scan(FOUND, other);
        scan(OVER, null);
        // The search ending without a match shows this toast and falls back to the device list.
        assertEquals("The saved device was not found", toast());
        assertTrue(shown(Phone.AMPLIFIER) && !shown("tv_progress_message"));
        phone.tap("btn_connect");
        scan(FOUND, other);
        // A non-matching device leaves discovery running.
        assertTrue(phone.adapter.isDiscovering());
        scan(FOUND, phone.device);
        until(() -> checked("btn_connect"));
        assertTrue(phone.btService.isConnected() && polling());
        // The search stopped on the match: its end is no "not found".
        int toasts = ShadowToast.shownToastCount();
        scan(OVER, null);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(phone.adapter.isDiscovering());
    }

    @Test
    public void theToggleDisconnects() throws Exception {
        usb();
        link();
        phone.tap("btn_page_music");
        // Tapping the checked toggle disconnects from the music page.
        phone.tap("btn_connect");
        assertEquals("Disconnected", toast());
        assertFalse(phone.btService.isConnected() || checked("btn_connect"));
        assertEquals("Device disconnected", text("tv_input_cover"));
        phone.settle(2000);
        // The poll thread has ended after the disconnect.
        assertFalse(polling());
    }

    @Test
    public void closingTheAppStopsThePollAndTheServiceReportsNoMore() throws Exception {
        link();
        phone.tap("btn_page_music");
        phone.tap("tv_input_1");
        phone.settle(2500);
        // Destroys the activity through its lifecycle.
        phone.controller.pause().stop().destroy();
        // The system destroys the service once nothing is bound to it.
        phone.btService.onDestroy();
        phone.settle(1500);
        assertFalse(polling());
    }

    @Test
    public void musicPageInputIsWrittenAndThePushedInputShown() {
        link();
        phone.tap("btn_page_music");
        phone.tap("tv_input_5");
        // Choosing the fifth item writes 6 to address 4006.
        assertEquals(6, param(4006));
        // The input sits in the low four bits, so 7 after usb() becomes 6 here.
        assertEquals(6, phone.btService.getParam(4020) & 15);
        // The poll skips one tick after a choice, then shows it.
        phone.settle(2500);
        assertEquals("COAXIAL", text("btn_input"));
        assertTrue(view("tv_input_5").isSelected());
    }

    @Test
    public void framesCarryValuesBothWaysAndABadSumIsDropped() throws Exception {
        link();
        phone.btService.setParam(1999, 0xFEDC);
        phone.settle(300);
        assertEquals(0xFEDC, param(1999));
        // putParam changes only the local copy, so the request must bring 0xFEDC back from the
        // amplifier.
        phone.btService.putParam(1999, 0);
        phone.btService.requestParam(1999);
        phone.settle(300);
        assertEquals(0xFEDC, phone.btService.getParam(1999));
        // Pushed by the device: the bad one is dropped, the next one taken.
        OutputStream feeder = shadowOf(phone.socket).getInputStreamFeeder();
        synchronized (feeder) {
            // bad=1 makes the sum one too high, for example 3+4+1+7+207+0+5=227 instead of 226, so
            // this frame is dropped.
            feeder.write(frame(3, 1, 1999, 5));
            // The sum is 3+4+7+209+128+129=480, and the last byte keeps 480 mod 256 = 224.
            feeder.write(frame(3, 0, 2001, 0x8081));
            feeder.flush();
        }
        phone.settle(300);
        assertEquals(0xFEDC, phone.btService.getParam(1999));
        assertEquals(0x8081, phone.btService.getParam(2001));
    }

    @Test
    public void aLostLinkShowsDisconnectedAndAFailedReconnectSaysSo() throws Exception {
        usb();
        link();
        // With the amplifier stopped, later writes get no answer.
        phone.amplifier.stop();
        // The link is lost while the call mode changes.
        phone.tap("rb_main_call_2");
        phone.tap("btn_page_music");
        // Closing the feeder ends the socket's input, which the service treats as a lost link.
        shadowOf(phone.socket).getInputStreamFeeder().close();
        phone.settle(2000);
        assertFalse(phone.btService.isConnected() || checked("btn_connect") || polling() || shown("tv_progress_message"));
        assertEquals("Device disconnected", text("tv_input_cover"));
        phone.tap("btn_connect");
        // The saved device is found, but the connection fails.
        scan(FOUND, phone.device);
        assertEquals("Connection failed", toast());
        assertFalse(phone.btService.isConnected() || checked("btn_connect") || shown("tv_progress_message"));
    }
}

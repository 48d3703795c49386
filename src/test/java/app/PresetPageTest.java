/*
 * Drives the preset page against the amplifier through AppTestBase. Each test connects, opens the
 * page through its password prompt, taps controls, then checks two tables: the amplifier's,
 * through param, and the app's copy in btService. The settle calls give polling, reads and
 * downloads time to finish before the checks. The sync rows keep their choice in the app_data
 * preferences, which pref reads back.
 */
package app;

import static app.dsp.core.config.ChannelIds.eqGainAddr;
import static app.dsp.core.config.ChannelIds.highPassType;
import static app.dsp.core.config.ChannelIds.level;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.dsp.core.util.DspUtils;
import app.dsp.core.util.Preferences;
import com.bravevel.nakamichi_application_660a.R;

public class PresetPageTest extends AppTestBase {

    /**
     * The page button is followed by the "=0000" and OK taps that the password prompt needs before
     * the page opens.
     */
    private void page(String button) {
        phone.tap(button);
        phone.tap("=0000");
        phone.tap("OK");
    }

    private void open() {
        connect();
        page("btn_page_preset");
    }

    /**
     * Sets the value in btService, the app's side of the parameter table. The amplifier's own
     * value is checked separately through param.
     */
    private void set(int address, int value) {
        phone.btService.setParam(address, value);
    }

    /**
     * Returns -1 when the key was never stored, so a refused sync choice (nothing stored) can be
     * told apart from a stored 0.
     */
    private int pref(String key) {
        return (Integer) Preferences.get(activity, "app_data", key, -1);
    }

    private boolean on(String name) {
        return ((CompoundButton) view(name)).isChecked();
    }

    /**
     * Level 77 is in the app when preset 3 is saved as MINE. It is then changed to 100, and making
     * preset 3 current must bring 77 back into both the amplifier and the app, so the save kept
     * the values of the moment it was tapped.
     */
    @Test
    public void saveStoresTheSettingsUnderTheTypedName() {
        open();
        set(level[0], 77);
        phone.tap("rb_preset_3");
        this.<EditText>view("et_preset_name").setText("MINE");
        phone.tap("btn_preset_save");
        assertEquals("Saved", toast());
        assertEquals("MINE", text("rb_preset_3"));
        set(level[0], 100);
        // The main page's preset buttons carry the same names as the preset page's.
        phone.tap("back");
        assertEquals("MINE", text("rb_main_preset_3"));
        // Making preset 3 current brings back what the device stored.
        phone.tap("rb_main_preset_3");
        phone.settle(2500);
        assertEquals(77, param(level[0]));
        assertEquals(77, phone.btService.getParam(level[0]));
    }

    /**
     * Reset writes 0xb501 to address 4018 at once and shows a progress dialog while polling is
     * paused.
     */
    @Test
    public void resetPausesPollingThenReadsTheSettingsBack() {
        open();
        phone.tap("rb_preset_2");
        phone.tap("btn_preset_reset");
        assertEquals(0xb501, param(4018));
        assertTrue(shown("Resetting the preset…"));
        // Polling asks for 4020 each second: while paused a stale value stays.
        phone.btService.putParam(4020, 3);
        // The locally planted 3 still holds after 1.5 s. By 5.5 s the value 2 has been read back
        // and both progress dialogs are gone.
        phone.settle(1500);
        assertEquals(3, phone.btService.getParam(4020));
        phone.settle(4000);
        assertEquals(2, phone.btService.getParam(4020));
        assertFalse(shown("Resetting the preset…") || shown("Reading the settings…"));
    }

    /**
     * Front pair sync is on and level 90 is set before the factory reset. The amplifier's level is
     * 100 at once, and the app has read 100 back within 7.5 s.
     */
    @Test
    public void factoryResetReadsDefaultsAndClearsPairSync() {
        open();
        phone.tap("rb_sync_front_1");
        set(level[0], 90);
        phone.tap("btn_factory_reset");
        // The device's whole table (4018 too) is back to its defaults at once.
        assertEquals(100, param(level[0]));
        assertTrue(shown("Factory reset…"));
        phone.settle(7500);
        assertEquals(100, phone.btService.getParam(level[0]));
        phone.tap("back");
        page("btn_page_general");
        // One tap moves index 0's high-pass type from 0 to 1 while index 1 stays 0, so the front
        // pair no longer mirrors edits.
        phone.tap("btn_hp_type");
        assertEquals(1, param(highPassType[0]));
        assertEquals(0, param(highPassType[1]));
        phone.tap("back");
        page("btn_page_output");
        SeekBar s = activity.findViewById(R.id.layout_output_ch1).findViewById(R.id.seekbar_vol);
        // A drag to 30 gives level 70 on index 0 only, and index 1 keeps 100.
        phone.drag(s, 30);
        phone.settle(300);
        assertEquals(70, param(level[0]));
        assertEquals(100, param(level[1]));
    }

    /**
     * Built-in EQ 3 writes rows 16..19 of efxGains15 into channels 0..3, with row c + 16 going to
     * channel c. Band b sits at eqGainAddr[c] + b * 4. Channel 4 keeps 120.
     */
    @Test
    public void builtInEqWritesTheFirstFourChannelsAndDownloads() {
        open();
        phone.tap("btn_local_efx_3");
        phone.settle(2000);
        assertEquals("Download finished", toast());
        for (int c = 0; c < 5; c++) {
            for (int b = 0; b < 15; b++) {
                assertEquals(c < 4 ? DspUtils.efxGains15[c + 16][b] : 120, param(eqGainAddr[c] + b * 4));
            }
        }
        phone.tap("back");
        page("btn_page_eq");
        assertEquals("+3.0", text("tv_eq_gain")); // channel 1's last band
    }

    /**
     * Applying EQ 1 when the table already matches writes nothing and shows no toast. After one
     * band is changed to 130, the same tap downloads again and puts the band back to 120.
     */
    @Test
    public void builtInEqWritesOnlyChangedValues() {
        open();
        ShadowToast.reset();
        phone.tap("btn_local_efx_1");
        phone.settle(1500);
        assertEquals(0, ShadowToast.shownToastCount());
        set(eqGainAddr[2] + 4, 130);
        phone.tap("btn_local_efx_1");
        phone.settle(1500);
        assertEquals("Download finished", toast());
        assertEquals(120, param(eqGainAddr[2] + 4));
    }

    @Test
    public void pairSyncCopiesAtOnceAndKeepsThePairInStep() {
        open();
        // Each channel gets base + c, so any copy shows where it came from.
        int[][] addresses = {level, highPassType, eqGainAddr};
        int[] bases = {60, 0, 100};
        for (int c = 0; c < 8; c++) {
            for (int i = 0; i < 3; i++) {
                set(addresses[i][c], bases[i] + c);
            }
        }
        String[] rows = {"front", "rear", "sw", "b"};
        int[] modes = {2, 3, 6, 7};
        for (int p = 0; p < 4; p++) {
            phone.tap("rb_sync_" + rows[p] + "_" + modes[p]);
            // An even mode copies the odd channel p*2+1, an odd mode copies p*2, and src ^ 1 is
            // the partner. For example, rear mode 3 (p = 1) copies channel 2 to 3, so level[3]
            // becomes 60 + 2 = 62.
            int src = modes[p] % 2 == 0 ? p * 2 + 1 : p * 2;
            for (int i = 0; i < 3; i++) {
                assertEquals(bases[i] + src, param(addresses[i][src ^ 1]));
            }
            assertEquals(modes[p], pref("sync_" + rows[p]));
        }
        // Front mode 2 made both high-pass types 1 (channel 1's value). One tap on index 0 gives
        // 2, and the linked index 1 follows.
        phone.tap("back");
        page("btn_page_general");
        phone.tap("btn_hp_type");
        assertEquals(2, param(highPassType[0]));
        assertEquals(2, param(highPassType[1]));
    }

    /**
     * With front sync on, all-sync 3 copies channel 2's values (62, 102) to channels 0..3. Channel
     * 4 keeps its own 64 and 104.
     */
    @Test
    public void allSyncCopiesToTheGroupAndRefusesPairsWhileOn() {
        open();
        for (int c = 0; c < 8; c++) {
            set(level[c], 60 + c);
            set(eqGainAddr[c], 100 + c);
        }
        phone.tap("rb_sync_front_1");
        phone.tap("rb_sync_all_3");
        for (int c = 0; c < 5; c++) {
            assertEquals(c < 4 ? 62 : 64, param(level[c]));
            assertEquals(c < 4 ? 102 : 104, param(eqGainAddr[c]));
        }
        // Turning a pair off is allowed; turning one on is refused.
        phone.tap("rb_sync_front_0");
        assertEquals(0, pref("sync_front"));
        // Pair b is refused while all-sync is on: the radio falls back to 0, level 7 keeps 67, and
        // pref stays -1.
        phone.tap("rb_sync_b_7");
        assertEquals("Turn the \"all\" sync off first", toast());
        assertTrue(on("rb_sync_b_0") && !on("rb_sync_b_7"));
        assertEquals(67, param(level[7]));
        assertEquals(-1, pref("sync_b"));
        // With all-sync off, mode 7 (p = 3, odd) copies channel 6 to 7, giving 66.
        phone.tap("rb_sync_all_0");
        phone.tap("rb_sync_b_7");
        assertEquals(66, param(level[7]));
        assertEquals(7, pref("sync_b"));
    }

    /**
     * Call mode 3 writes 3 to address 4014, and the main page's matching radio follows.
     */
    @Test
    public void callModeChangesHereAndOnTheMainMenu() {
        open();
        phone.tap("rb_preset_call_3");
        phone.settle(2000);
        assertEquals(3, param(4014));
        assertTrue(on("rb_preset_call_3"));
        phone.tap("back");
        assertTrue(on("rb_main_call_3"));
    }

    /**
     * Before connecting, each of the four actions toasts "Device disconnected", and the assertion
     * message names the button that was tapped. Nothing reaches the amplifier: 4018 keeps 0, 4014
     * keeps 1, and call radio 2 stays unchecked.
     */
    @Test
    public void disconnectedRefusesSaveResetAndCallMode() {
        page("btn_page_preset");
        for (String b : new String[]{"btn_preset_save", "btn_preset_reset", "btn_factory_reset", "rb_preset_call_2"}) {
            ShadowToast.reset();
            phone.tap(b);
            assertEquals(b, "Device disconnected", toast());
        }
        assertEquals(0, param(4018));
        assertEquals(1, param(4014));
        assertFalse(on("rb_preset_call_2"));
    }
}

/*
 * Exercises the general (crossover), EQ and preset sync pages against the amplifier. Values are
 * poked into the amplifier before connecting to check what the pages show. Controls are dragged or
 * stepped to check what lands in the amplifier's table. The frequency-code helpers of DspUtils are
 * also checked directly.
 */
package app;

import static app.dsp.core.config.ChannelIds.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;

import app.dsp.core.util.DspUtils;
import com.bravevel.nakamichi_application_660a.R;

public class TuningPagesTest extends AppTestBase {
    /**
     * Bit 15 of an EQ Q word, the flag of the extended Q range.
     */
    static final int M = 0x8000;

    /**
     * DspUtils.qHighRange is static and survives between tests, so it is cleared after each one.
     */
    @After
    public void clearRange() {
        DspUtils.qHighRange = false;
    }

    /** Opens a page behind the password. */
    private void page(String name) {
        phone.tap(name);
        phone.tap("=0000");
        phone.tap("OK");
    }

    /**
     * Back to the main page and in again, so the page is freshly opened when checked.
     */
    private void reopen(String name) {
        phone.tap("back");
        page(name);
    }

    /**
     * The 200 ms settle lets the write reach the amplifier before param is read.
     */
    private void seek(View s, int p) {
        phone.drag((SeekBar) s, p);
        phone.settle(200);
    }

    /** A view of EQ band b's column. */
    private View band(int b, int id) {
        return ((ViewGroup) activity.findViewById(R.id.layout_eq_bands)).getChildAt(b).findViewById(id);
    }

    private String bandText(int b, int id) {
        return ((TextView) band(b, id)).getText().toString();
    }

    private void step(int b, int id) {
        band(b, id).performClick();
        phone.settle(200);
    }

    /**
     * Codes are twelfth octaves from 20 Hz. Code 36 (three octaves) shows 160 Hz, and the LP drag
     * to 60 shows 640 Hz. One tap raises HP type 0 to 1 and wraps LP type 9 to 0. Index 0 stays
     * untouched, so the sum at the end is 0.
     */
    @Test
    public void generalPageWritesCrossoverAndShowsTheDevicesValues() throws Exception {
        poke(highPassFreq[1], 36);
        poke(lowPassType[1], 9);
        connect();
        page("btn_page_general");
        phone.tap("CH2");
        assertEquals("160 Hz", text("tv_hp_freq"));
        assertEquals("Type 9", text("btn_lp_type"));
        seek(view("seekbar_lp_freq"), 60);
        phone.tap("btn_hp_type");
        phone.tap("btn_lp_type");
        assertEquals(60, param(lowPassFreq[1]));
        assertEquals(1, param(highPassType[1]));
        // After the tenth type comes the first again.
        assertEquals(0, param(lowPassType[1]));
        assertEquals(0, param(lowPassFreq[0]) + param(highPassType[0]));
        reopen("btn_page_general");
        assertEquals("160 Hz", text("tv_hp_freq"));
        assertEquals("640 Hz", text("tv_lp_freq"));
        assertEquals("Type 1", text("btn_hp_type"));
        assertEquals("Type 0", text("btn_lp_type"));
    }

    /**
     * Bands sit 4 addresses apart, so band 2 of CH3 (index 2) is at +8. Gain 150 reads +3.0 (120
     * is 0 dB, 0.1 dB a unit), and Q 260 reads 1.3 (Q / 200). Channel 3 keeps 120, so only the
     * chosen channel is edited.
     */
    @Test
    public void eqPageRunsInLandscapeWritesABandAndGoesBack() {
        connect();
        page("btn_page_eq");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(shown("btn_connect"));
        phone.tap("CH3");
        seek(band(2, R.id.seekbar_eq_gain), 150);
        step(2, R.id.btn_eq_freq_up);
        step(2, R.id.btn_eq_q_up);
        assertEquals(150, param(eqGainAddr[2] + 8));
        assertEquals(80, param(eqFreqAddr[2] + 8));
        assertEquals(260, param(eqQAddr[2] + 8));
        assertEquals(120, param(eqGainAddr[3] + 8));
        assertEquals("+3.0 80Hz Q 1.3", bandText(2, R.id.tv_eq_gain) + " " + bandText(2, R.id.tv_eq_freq)
                + " " + bandText(2, R.id.tv_eq_q));
        phone.tap("btn_eq_back");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(shown("btn_connect") && shown("btn_page_eq"));
    }

    /**
     * Rear mode 4 (even) copies channel 3 into channel 2. After that, a drag on channel 3 writes
     * 50 there while channel 1 stays 0.
     */
    @Test
    public void syncedPairsAndAllCopyAndMirrorEdits() throws Exception {
        poke(highPassFreq[3], 30);
        poke(eqGainAddr[3] + 4, 100);
        poke(lowPassFreq[1], 70);
        poke(eqFreqAddr[1], 500);
        connect();
        page("btn_page_preset");
        // Rear 3 -> 2: channel 3's crossover and EQ go to channel 2.
        phone.tap("rb_sync_rear_4");
        assertEquals(30, param(highPassFreq[2]));
        assertEquals(100, param(eqGainAddr[2] + 4));
        reopen("btn_page_general");
        phone.tap("CH3");
        seek(view("seekbar_hp_freq"), 50);
        assertEquals(50, param(highPassFreq[3]));
        assertEquals(0, param(highPassFreq[1]));
        reopen("btn_page_preset");
        // All from channel 1: its values go to 0, 2 and 3.
        phone.tap("rb_sync_all_2");
        phone.settle(500);
        for (int ch : new int[]{0, 2, 3}) {
            assertEquals(70, param(lowPassFreq[ch]));
            assertEquals(500, param(eqFreqAddr[ch]));
        }
        // The EQ page shows channel 0's copied 500 Hz. A gain drag on CH1 with all-sync on writes
        // 90 to channels 0..3, and channel 4 keeps 120.
        reopen("btn_page_eq");
        assertEquals("500Hz", bandText(0, R.id.tv_eq_freq));
        phone.tap("CH1");
        seek(band(0, R.id.seekbar_eq_gain), 90);
        for (int ch = 0; ch < 5; ch++) {
            assertEquals(ch < 4 ? 90 : 120, param(eqGainAddr[ch]));
        }
    }

    /**
     * Unconnected, the page shows the app's defaults, and btService holds them too; offset 56 is
     * band 14 (14 × 4). After values are poked into band 1 and the app connects, the page shows 45
     * as -7.5 dB and Q 1000 as 5.0.
     */
    @Test
    public void eqPageShowsDefaultsBeforeDeviceDataThenTheDevices() throws Exception {
        page("btn_page_eq");
        assertEquals("+0.0 25Hz Q 1.2", bandText(0, R.id.tv_eq_gain) + " " + bandText(0, R.id.tv_eq_freq)
                + " " + bandText(0, R.id.tv_eq_q));
        assertEquals("16000Hz", bandText(14, R.id.tv_eq_freq));
        assertEquals(16000, phone.btService.getParam(eqFreqAddr[9] + 56));
        assertEquals(240, phone.btService.getParam(eqQAddr[9] + 56));
        poke(eqGainAddr[0] + 4, 45);
        poke(eqFreqAddr[0] + 4, 50);
        poke(eqQAddr[0] + 4, 1000);
        phone.tap("btn_eq_back");
        connect();
        page("btn_page_eq");
        assertEquals("-7.5 50Hz Q 5.0", bandText(1, R.id.tv_eq_gain) + " " + bandText(1, R.id.tv_eq_freq)
                + " " + bandText(1, R.id.tv_eq_q));
    }

    @Test
    public void qConvertsInTheHighRangeAndStopsAtTheTableEnds() throws Exception {
        // Bit 15 of channel 0 band 0's Q marks the extended range (0.4 .. 20.0).
        poke(eqQAddr[0], M | 4000);
        poke(eqQAddr[0] + 4, M | 3000);
        poke(eqQAddr[0] + 8, M | 81);
        connect();
        page("btn_page_eq");
        // 4000 (20.0) and 81 (0.4) are the two ends of the range. Stepping past either end leaves
        // the word unchanged, with bit 15 still set.
        assertEquals("Q 20.0", bandText(0, R.id.tv_eq_q));
        assertEquals("Q 0.4", bandText(2, R.id.tv_eq_q));
        step(0, R.id.btn_eq_q_up);
        step(2, R.id.btn_eq_q_down);
        assertEquals(M | 4000, param(eqQAddr[0]));
        assertEquals(M | 81, param(eqQAddr[0] + 8));
        // One step down from 3000 gives 2980 here, which shows as 2980 / 200 = 14.9.
        step(1, R.id.btn_eq_q_down);
        assertEquals(M | 2980, param(eqQAddr[0] + 4));
        assertEquals("Q 14.9", bandText(1, R.id.tv_eq_q));
    }

    /**
     * toFreqCode rounds 12·log2(f/20) into 0..120: 300 Hz is 46.9, giving 47, and 3000 Hz is 86.7,
     * giving 87. Going back, code 47 gives 302 and code 120 gives 20480 (20 · 2^10), so the two
     * directions are not exact inverses.
     */
    @Test
    public void frequencyCodesAreTwelfthOctavesFrom20HzClamped() {
        int[][] cases = {{20, 0}, {40, 12}, {80, 24}, {300, 47}, {3000, 87}, {20000, 120}, {10, 0}, {30000, 120}};
        for (int[] c : cases) {
            assertEquals(c[1], DspUtils.toFreqCode(c[0]));
        }
        assertEquals(20, DspUtils.fromFreqCode(0));
        assertEquals(302, DspUtils.fromFreqCode(47));
        assertEquals(20480, DspUtils.fromFreqCode(120));
    }
}

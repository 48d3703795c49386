/*
 * Tests the output page's channel strips, link button and stereo bridge by moving controls and
 * checking the parameters written. A level word holds the shown gain plus 40, with 0x8000 ORed in
 * while muted: gain 30 writes 70, gain 1 writes 41, and a muted gain 0 writes 0x8000 alone. Link
 * copies one channel of a pair onto the other and then mirrors level, mute and phase. The presets
 * page's front sync mirrors level and phase but leaves each channel's mute bit its own.
 */
package app;

import static app.dsp.core.config.ChannelIds.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;

import app.dsp.core.config.ChannelConfig;
import com.bravevel.nakamichi_application_660a.R;
import com.bravevel.nakamichi_application_660a.service.DspSlot;

public class OutputPageTest extends AppTestBase {
    static final int MUTE = R.id.btn_spk_mute, PHASE = R.id.btn_phase, ROUTER = R.id.tv_router, M = 0x8000;

    @After
    public void clearStatics() {
        // Link mode and the bridge flag are static, so they are reset after every test to keep one
        // test's state out of the next.
        DspSlot.setLinkMode(0);
        ChannelConfig.stereoBridge = 0;
    }

    /** Opens a page behind the password. */
    private void page(String name) {
        for (String t : new String[]{name, "=0000", "OK"}) {
            phone.tap(t);
        }
    }

    /**
     * Leaving and reopening the page shows what it reads back when opened fresh, not just what the
     * last tap drew.
     */
    private void reopen(String name) {
        phone.tap("back");
        page(name);
    }

    private void output() {
        connect();
        page("btn_page_output");
    }

    /** A view of channel ch's strip. */
    private <T extends View> T v(int ch, int id) {
        return activity.findViewById(activity.getResources().getIdentifier("layout_output_ch" + (ch + 1), "id",
                activity.getPackageName())).findViewById(id);
    }

    private void seek(SeekBar s, int p) {
        phone.drag(s, p);
        phone.settle(300);
    }

    private void seek(int ch, int p) {
        seek((SeekBar) v(ch, R.id.seekbar_vol), p);
    }

    private void tap(int ch, int id) {
        v(ch, id).performClick();
        phone.settle(300);
    }

    private void route(int ch, int item) {
        tap(ch, ROUTER);
        phone.tap("" + item);
    }

    /** Holds - or + for ms. */
    private void hold(int id, long ms) {
        // A 0 ms press is one step; a 320 ms hold took three steps, from 71 to 68.
        phone.press(v(0, id), ms);
        phone.settle(100);
    }

    private String gain(int ch) {
        return ((TextView) v(ch, R.id.tv_gain)).getText().toString();
    }

    private boolean on(int ch, int id) {
        return ((CompoundButton) v(ch, id)).isChecked();
    }

    private void link(String direction) {
        phone.tap("btn_link");
        phone.tap(direction);
    }

    /** The enabled rows of the router dialog. */
    private String enabledRows() {
        String s = "";
        // Collects the indices of the enabled rows among 0 to 31 as a string such as "0 23 24 ",
        // each index followed by a space.
        for (int i = 0; i < 32; i++) {
            s += view("" + i).isEnabled() ? i + " " : "";
        }
        return s;
    }

    @Test
    public void levelBySeekbarAndButtonsFollowedByTheSyncedPartner() {
        output();
        seek(0, 30);
        assertEquals(70, param(level[0]));
        assertEquals("30", gain(0));
        hold(R.id.btn_slider_up, 0);
        assertEquals(71, param(level[0]));
        assertEquals("31", gain(0));
        hold(R.id.btn_slider_down, 320);
        assertEquals(68, param(level[0]));
        assertEquals("28", gain(0));
        assertEquals(28, ((SeekBar) v(0, R.id.seekbar_vol)).getProgress());
        // Below the - / + range (3..60) a step down is not taken.
        seek(0, 1);
        hold(R.id.btn_slider_down, 0);
        // Gain 1 writes 1 + 40 = 41, and the refused step leaves it there.
        assertEquals(41, param(level[0]));
        assertEquals("1", gain(0));
        reopen("btn_page_preset");
        // Front sync pairs channels 0 and 1: moving channel 1 to 10 writes 50 to both and updates
        // channel 0's label.
        phone.tap("rb_sync_front_1");
        reopen("btn_page_output");
        seek(1, 10);
        assertEquals(50, param(level[1]));
        assertEquals(50, param(level[0]));
        assertEquals("10", gain(0));
    }

    @Test
    public void muteAndPhaseAreWrittenAndEachToggleShowsItsOwnFlag() {
        output();
        tap(0, MUTE);
        tap(1, PHASE);
        // Mute on channel 0 ORs 0x8000 into its default 100, while phase on channel 1 writes 1 to
        // that channel only.
        assertEquals(M | 100, param(level[0]));
        assertEquals(1, param(phase[1]));
        assertEquals(0, param(phase[0]));
        assertEquals(100, param(level[1]));
        reopen("btn_page_output");
        assertTrue(on(0, MUTE) && !on(0, PHASE) && on(1, PHASE) && !on(1, MUTE));
    }

    @Test
    public void routingListsTheFreeItemsBySectionAndWritesRouteCrossoverAndMixer() {
        output();
        tap(6, ROUTER);
        assertEquals("CH7 router", text("tv_dialog_title"));
        // Whitespace is collapsed so each section header can be matched with its first item, as in
        // "Front" - "Front L Tweeter".
        String s = phone.screen().replaceAll("\\s+", " ");
        for (String h : "Front|Front L Tweeter,Rear|Rear L Tweeter,Center|Center L,Subwoofer|Subwoofer L,Surround|Surround L"
                .split(",")) {
            assertTrue(h, s.contains("\"" + h.replace("|", "\" - \"") + "\""));
        }
        // Defaults 6, 12, 17, 22, 27, 28 take the front, rear and subwoofer items.
        assertEquals("0 23 24 25 26 30 31 ", enabledRows());
        phone.tap("23");
        assertEquals(23, param(router[6]));
        assertEquals(24, param(highPassFreq[6]));
        assertEquals(9, param(highPassType[6]));
        assertEquals(120, param(lowPassFreq[6]));
        assertEquals(8, param(lowPassType[6]));
        for (int i = 0; i < 14; i++) {
            // Item 23 also fills channel 6's 14-entry mixer block: entries 0, 1 and 10 to 13 get
            // level byte 0x32 with the on bit, and the rest get 0.
            assertEquals(i < 2 || i > 9 ? 0x3201 : 0, param(mixerIds[6 * 14 + i]));
        }
        assertEquals("Center L", ((TextView) v(6, ROUTER)).getText().toString());
    }

    @Test
    public void linkCopiesEachPairTurnsRoutingOffAndMirrorsEdits() {
        connect();
        page("btn_page_eq");
        SeekBar eq = view("seekbar_eq_gain");
        // The band's offset within a channel's EQ gains is the seekbar's tag times 4.
        int band = (Integer) eq.getTag() * 4;
        seek(eq, 150);
        phone.tap("btn_eq_back");
        page("btn_page_output");
        seek(0, 30);
        route(0, 6);
        // Linking from channel 0 copies its level 70, crossover and EQ gain onto channel 1 and
        // disables all ten routers.
        link("0");
        assertTrue(((CompoundButton) view("btn_link")).isChecked());
        for (int ch = 0; ch < 10; ch++) {
            assertFalse(v(ch, ROUTER).isEnabled());
        }
        assertEquals(70, param(level[1]));
        assertEquals(120, param(lowPassFreq[1]));
        assertEquals(9, param(highPassType[1]));
        assertEquals(150, param(eqGainAddr[1] + band));
        seek(1, 20);
        // Channel 1 at gain 20 mirrors 60 onto channel 0, and its mute adds 0x8000 there too.
        assertEquals(60, param(level[0]));
        tap(1, MUTE);
        assertEquals(M | 60, param(level[0]));
        phone.tap("btn_link");
        assertTrue(v(0, ROUTER).isEnabled());
        // Once unlinked, channel 1's edits leave channel 0 at its muted 60.
        seek(1, 10);
        assertEquals(M | 60, param(level[0]));
    }

    @Test
    public void stereoBridgeCopiesChannel9AndRestoresIt() {
        output();
        seek(8, 20);
        phone.tap("btn_stereo_bridge");
        assertEquals(1, param(4000));
        // Bridging writes 1 to parameter 4000 and copies index 8's level 60 to index 9; turning it
        // off restores index 9's earlier 100, shown as 60.
        assertEquals(60, param(level[9]));
        phone.settle(1000);
        assertEquals("20", gain(9));
        phone.tap("btn_stereo_bridge");
        phone.settle(1200);
        assertEquals(0, param(4000));
        assertEquals(100, param(level[9]));
        assertEquals("60", gain(9));
    }

    @Test
    public void routerClashTableSkipsTheChannelsOwnRoute() {
        output();
        route(0, 2);
        route(1, 9);
        route(2, 14);
        route(8, 24);
        tap(2, ROUTER);
        // Routes 2, 9 and 24, taken by other channels, are disabled, while channel 2's own route
        // 14 stays enabled.
        assertEquals("0 1 3 7 8 10 13 14 15 16 17 23 25 26 30 31 ", enabledRows());
    }

    @Test
    public void levelPackingKeepsTheMuteFlagAndOffsetsPositiveLevels() {
        output();
        tap(2, MUTE);
        seek(2, 0);
        // Muted at gain 0, the word is the flag alone; gain 1 gives 0x8000 | 41, and unmuting
        // keeps 41.
        assertEquals(M, param(level[2]));
        seek(2, 1);
        assertEquals(M | 41, param(level[2]));
        tap(2, MUTE);
        assertEquals(41, param(level[2]));
        reopen("btn_page_output");
        assertEquals("1", gain(2));
        assertEquals(1, ((SeekBar) v(2, R.id.seekbar_vol)).getProgress());
    }

    @Test
    public void pairSyncMirrorsLevelAndPhaseAndLinkMirrorsAllThree() {
        output();
        seek(1, 10);
        link("1");
        assertEquals(50, param(level[0]));
        tap(0, PHASE);
        assertEquals(1, param(phase[1]));
        assertTrue(on(1, PHASE));
        tap(0, MUTE);
        assertEquals(M | 50, param(level[1]));
        phone.tap("btn_link");
        reopen("btn_page_preset");
        phone.tap("rb_sync_front_1");
        reopen("btn_page_output");
        tap(1, MUTE);
        // Under front sync mute is not mirrored: channel 1 unmutes to 50 while channel 0 keeps
        // 0x8000 | 50. A level change still reaches channel 0, with its flag kept.
        assertEquals(50, param(level[1]));
        assertEquals(M | 50, param(level[0]));
        seek(1, 20);
        assertEquals(M | 60, param(level[0]));
        assertEquals("20", gain(0));
        tap(1, PHASE);
        assertEquals(0, param(phase[0]));
        assertFalse(on(0, PHASE));
    }
}

/*
 * Tests the mixer page, which shows one row per source channel of an output's current input, each
 * with a label, a level seekbar and a value. A mixer word packs the level in its high byte and an
 * on flag in bit 0, so 40 * 256 + 1 means level 40, switched on. Tests either seed such words on
 * the device and check the rows, or move a control and check the written word.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

import app.dsp.core.config.ChannelIds;
import com.bravevel.nakamichi_application_660a.R;

public class MixerPageTest extends AppTestBase {
    /** Output 2 (index 1), BT L: input 2 puts the rows at offset 12. */
    private static final int BT_L_OF_OUTPUT_2 = ChannelIds.mixerIds[14 + 12];

    private void openMixer() {
        connect();
        phone.tap("btn_page_mixer");
        phone.tap("=0000");
        phone.tap("OK");
        phone.tap("rd_mixer_out2");
    }

    private View row(int index) {
        // The row index is zero-based while the view ids count from 1, so row 0 is
        // layout_mixer_in1.
        int id = activity.getResources().getIdentifier("layout_mixer_in" + (index + 1), "id", activity.getPackageName());
        return activity.findViewById(id);
    }

    private String title(int index) {
        return ((TextView) row(index).findViewById(R.id.tv_mixer_in_label)).getText().toString();
    }

    @Test
    public void anOutputShowsItsInputsFromTheDevice() {
        connect();
        phone.btService.setParam(BT_L_OF_OUTPUT_2, 40 * 256 + 1);
        phone.tap("btn_page_mixer");
        phone.tap("=0000");
        phone.tap("OK");
        phone.tap("rd_mixer_out2");
        assertEquals("BT L", title(0));
        assertEquals("BT R", title(1));
        // Only BT L has the on bit set, so only its label is selected.
        assertTrue(row(0).findViewById(R.id.layout_mixer_in_label).isSelected());
        assertFalse(row(1).findViewById(R.id.layout_mixer_in_label).isSelected());
        assertEquals(40, ((SeekBar) row(0).findViewById(R.id.seekbar_mixer)).getProgress());
        assertEquals("40", ((TextView) row(0).findViewById(R.id.tv_mixer_in_value)).getText().toString());
        // A pair input fills two rows and hides the rest.
        assertEquals(View.GONE, row(2).getVisibility());
    }

    @Test
    public void anInputsLabelTurnsItOnAndOffKeepingItsLevel() {
        openMixer();
        phone.btService.setParam(BT_L_OF_OUTPUT_2, 30 * 256);
        row(0).findViewById(R.id.tv_mixer_in_label).performClick();
        phone.settle(300);
        // Either the label text or its layout toggles bit 0, leaving the level byte 30 as it was.
        assertEquals(30 * 256 + 1, param(BT_L_OF_OUTPUT_2));
        row(0).findViewById(R.id.layout_mixer_in_label).performClick();
        phone.settle(300);
        assertEquals(30 * 256, param(BT_L_OF_OUTPUT_2));
    }

    @Test
    public void anInputsLevelIsWrittenWithItsOnBit() {
        openMixer();
        phone.btService.setParam(BT_L_OF_OUTPUT_2, 1);
        SeekBar seekBar = row(0).findViewById(R.id.seekbar_mixer);
        phone.drag(seekBar, 40);
        phone.settle(300);
        // Starting from 1 (level 0, on), dragging to 40 writes 40 * 256 + 1 = 10241, so the on bit
        // is kept.
        assertEquals(40 * 256 + 1, param(BT_L_OF_OUTPUT_2));
        assertEquals("40", ((TextView) row(0).findViewById(R.id.tv_mixer_in_value)).getText().toString());
    }

    @Test
    public void theRowsFollowTheInputType() {
        openMixer();
        // Input 3: the ten mixer inputs, numbered; the channel count (10) picks the "IN" title.
        phone.btService.setParam(4006, 3);
        // The wait lets the poll read the new input before re-selecting the tab rebuilds the rows.
        phone.settle(500);
        phone.tap("rd_mixer_out1");
        assertEquals("IN 1", title(0));
        assertEquals("IN 10", title(9));
        assertEquals(View.VISIBLE, row(9).getVisibility());
        assertEquals(View.GONE, row(10).getVisibility());
        // Input 1: the AUX pair, at offset 10 of the output's block.
        phone.btService.setParam(4006, 1);
        phone.settle(500);
        // Output 1's block starts at 0, so AUX L is entry 10, and its level byte 20 sets the
        // seekbar.
        phone.btService.setParam(ChannelIds.mixerIds[10], 20 * 256 + 1);
        phone.tap("rd_mixer_out1");
        assertEquals("AUX L", title(0));
        assertEquals(20, ((SeekBar) row(0).findViewById(R.id.seekbar_mixer)).getProgress());
        assertEquals(View.GONE, row(2).getVisibility());
        // Input 7: the USB pair.
        phone.btService.setParam(4006, 7);
        phone.settle(500);
        phone.tap("rd_mixer_out1");
        assertEquals("USB R", title(1));
    }
}

/*
 * Robolectric tests drive the main menu by tapping views by name: the page buttons behind a
 * password dialog, back and exit, each output's input chooser, and the call-mode and preset radio
 * buttons. After acting, tests wait with phone.settle so the app's poll can read values back, then
 * assert on both the written parameters and the labels. Parameters 4006 and 4021 hold the input
 * choices of outputs 1 and 2. Output 1's choice disables clashing rows in output 2's dialog, and
 * the poll clears a clashing output-2 value while keeping it for later.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import app.dsp.core.config.ChannelIds;

/** The main menu and title bar. */
public class MainMenuTest extends AppTestBase {
    /**
     * Indexed by page number and paired position by position with MARKS, so both arrays must keep
     * the same order and length; index 5, music, opens without a password dialog.
     */
    static final String[] PAGES = {"btn_page_output", "btn_page_general", "btn_page_eq", "btn_page_preset",
            "btn_page_mixer", "btn_page_music"};
    /** A view each page shows: output, general, EQ, presets, mixer, music. */
    static final String[] MARKS = {"btn_link", "tv_hp_freq", "btn_eq_back", "rb_preset_1", "rd_mixer_out1",
            "btn_play_pause"};
    /**
     * Channel 0's level parameter is used as a marker: tests set it to 50 on the device, then
     * expect loading a call mode or preset to bring it back to 100.
     */
    static final int LEVEL = ChannelIds.level[0];
    /** A choice skips one poll tick: two ticks and the answer. */
    static final int POLL = 2300;

    /** Taps a page button and answers its password dialog with OK (null: Cancel). */
    void open(int page, String password) {
        // The password dialog is taken as the most recently created one, so nothing may raise
        // another dialog between the tap and the lookup.
        phone.tap(PAGES[page]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (password != null) {
            ((EditText) shadowOf(dialog).getView()).setText(password);
        }
        // A null password presses Cancel, after which no password error toast is expected.
        dialog.getButton(password != null ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE)
                .performClick();
        phone.settle(300);
    }

    boolean checked(String name) {
        return ((CompoundButton) view(name)).isChecked();
    }

    int rows() {
        return ((ViewGroup) view("layout_choice_items")).getChildCount();
    }

    /** The input dialog's rows 0..n-1 as 1 (enabled) or 0 (disabled). */
    String rows(int n) {
        // Each row is looked up with its index as the view name; for example, rows 0, 2 and 6
        // enabled out of seven gives "1010001".
        String s = "";
        for (int i = 0; i < n; i++) {
            s += view(String.valueOf(i)).isEnabled() ? "1" : "0";
        }
        return s;
    }

    @Test
    public void eachPageOpensAndComesBackAndBackOnTheMenuAsksToExit() {
        connect();
        // Pages 0 to 4 go through open with the right password; page 5, music, opens on a plain
        // tap.
        for (int i = 0; i < 6; i++) {
            if (i < 5) {
                open(i, "0000");
            } else {
                phone.tap(PAGES[i]);
            }
            assertTrue(MARKS[i], shown(MARKS[i]) && !shown("btn_page_output"));
            // The EQ page (2) hides the title bar: the back key there.
            phone.tap(i % 2 == 0 ? "back" : "btn_back");
            assertTrue(PAGES[i], shown("btn_page_output") && shown("btn_connect") && !shown(MARKS[i]));
            assertFalse(shown("btn_back"));
        }
        // Back on the menu itself asks before leaving: Cancel closes the dialog and keeps the
        // activity, and OK finishes it.
        phone.tap("back");
        assertEquals("Exit the application?", text("tv_dialog_message"));
        phone.tap("btn_dialog_cancel");
        assertFalse(shown("tv_dialog_message") || activity.isFinishing());
        phone.tap("back");
        phone.tap("btn_dialog_ok");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inputsOfBothOutputsAreChosenAndThePollShowsThem() throws Exception {
        connect();
        phone.tap("btn_main_input_2");
        assertEquals("Input of output 2", text("tv_dialog_title"));
        // Output 2's dialog has OFF as its seventh row, and choosing AUX writes 1 to parameter
        // 4021; output 1's dialog has six rows and no OFF.
        assertEquals(7, rows());
        assertEquals("OFF", text("6"));
        phone.tap("AUX");
        assertEquals(1, param(4021));
        phone.tap("btn_input");
        assertEquals("Input of output 1", text("tv_dialog_title"));
        assertEquals(6, rows());
        phone.tap("OPTICAL");
        assertEquals(5, param(4006));
        // The button labels change only after the poll reads the values back, not on the tap
        // itself.
        phone.settle(POLL);
        assertEquals("OPTICAL", text("btn_input"));
        assertEquals("OPTICAL", text("btn_main_input"));
        assertEquals("AUX", text("btn_main_input_2"));
        phone.tap("btn_main_input");
        // USB with no media is refused with a toast and leaves parameter 4006 at 5.
        phone.tap("USB");
        assertEquals("No media", toast());
        assertEquals(5, param(4006));
        phone.tap("btn_page_music");
        assertTrue(view("tv_input_4").isSelected() && view("tv_input_1_1").isSelected());
        phone.tap("back");
        // Output 2's input changed on the device shows too.
        poke(4021, 3);
        phone.settle(POLL);
        assertEquals("HI-LEVEL 8CH", text("btn_main_input_2"));
    }

    @Test
    public void callModeIsLoadedAndReadBackAndRefusedWhenDisconnected() {
        // Before connecting, the tap is refused: parameter 4014 keeps 1 and the radio button stays
        // unchecked.
        phone.tap("rb_main_call_2");
        assertEquals("Device disconnected", toast());
        assertEquals(1, param(4014));
        assertFalse(checked("rb_main_call_2"));
        connect();
        // Mode 1's setting changed on the device; mode 3 has its own.
        phone.btService.setParam(LEVEL, 50);
        phone.settle(200);
        phone.tap("rb_main_call_3");
        // A progress message covers the load. After 2500 ms, 4014 holds 3 and channel 0's level is
        // back to 100 in the app and on the device.
        assertEquals("Changing calling mode…", text("tv_progress_message"));
        phone.settle(2500);
        assertEquals(3, param(4014));
        assertEquals(100, param(LEVEL));
        assertEquals(100, phone.btService.getParam(LEVEL));
        assertTrue(checked("rb_main_call_3") && !shown("tv_progress_message"));
        open(3, "0000");
        assertTrue(checked("rb_preset_call_3"));
    }

    @Test
    public void presetMadeCurrentIsLoadedAndReadBack() {
        connect();
        // The current settings differ from preset 2's.
        phone.btService.setParam(LEVEL, 50);
        phone.settle(200);
        phone.tap("rb_main_preset_2");
        // Preset 2 is written as 1, so the preset address takes a zero-based index.
        assertEquals(1, param(ChannelIds.presetAddr));
        phone.settle(2500);
        assertEquals(100, param(LEVEL));
        assertEquals(100, phone.btService.getParam(LEVEL));
        assertTrue(checked("rb_main_preset_2") && !checked("rb_main_preset_1"));
    }

    @Test
    public void inputDialogsDisableWhatClashesWithTheOtherOutput() {
        connect();
        // Output 1 on BT AUDIO (2): the group 2, 5, 6, 7 is off for output 2; OFF stays.
        phone.tap("btn_main_input_2");
        assertEquals("1010001", rows(7));
        // Tapping a disabled row does nothing: the dialog stays open and 4021 stays 0.
        phone.tap("1");
        assertTrue(shown("tv_dialog_title"));
        assertEquals(0, param(4021));
        phone.tap("HI-LEVEL 8CH");
        phone.settle(POLL);
        // Output 2 on 3: only 3 is off for output 1.
        phone.tap("btn_main_input");
        assertEquals("110111", rows(6));
        phone.tap("AUX");
        phone.settle(POLL);
        // Output 1 left the group with nothing cleared: output 2 keeps its input.
        assertEquals("HI-LEVEL 8CH", text("btn_main_input_2"));
        phone.tap("btn_main_input_2");
        assertEquals("011111", rows(6));
    }

    @Test
    public void pollClearsAClashingSecondInputAndGivesItBackWhenOutputOneLeavesTheGroup() {
        connect();
        // The device puts OPTICAL on output 2 while output 1 has BT AUDIO.
        phone.btService.setParam(4021, 5);
        phone.settle(1800);
        assertEquals("OFF", text("btn_main_input_2"));
        phone.btService.setParam(4006, 3);
        phone.settle(1800);
        // With output 1 moved to 3, the cleared OPTICAL choice comes back for output 2 instead of
        // staying OFF.
        assertEquals("HI-LEVEL 8CH", text("btn_input"));
        assertEquals("OPTICAL", text("btn_main_input_2"));
        phone.tap("btn_page_music");
        assertTrue(view("tv_input_3").isSelected() && view("tv_input_1_4").isSelected());
    }

    @Test
    public void aSecondInputPickedAfterAClashIsKeptWhenOutputOneLeavesTheGroup() {
        connect();
        phone.btService.setParam(4021, 5);
        phone.settle(1800);
        // Here the user picks HI-LEVEL 8CH and then OFF for output 2 after the clash. When output
        // 1 later moves to AUX, the earlier OPTICAL is not restored: OFF and 0 remain.
        phone.tap("btn_main_input_2");
        phone.tap("HI-LEVEL 8CH");
        phone.settle(POLL);
        phone.tap("btn_main_input_2");
        phone.tap("OFF");
        phone.settle(POLL);
        phone.tap("btn_main_input");
        phone.tap("AUX");
        phone.settle(POLL);
        assertEquals("OFF", text("btn_main_input_2"));
        assertEquals(0, param(4021));
    }

    @Test
    public void onlyTheRightPasswordOpensAPage() {
        connect();
        // Cancel brings no password error. Five zeros is rejected, and the menu stays with neither
        // page's view shown.
        open(4, null);
        assertFalse("Password incorrect".equals(toast()));
        open(1, "00000");
        assertEquals("Password incorrect", toast());
        assertTrue(shown("btn_page_output") && !shown("tv_hp_freq") && !shown("rd_mixer_out1"));
    }
}

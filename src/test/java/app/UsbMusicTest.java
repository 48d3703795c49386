/*
 * Drives the music page's USB source against an amplifier that serves a directory of silent files
 * as its USB media. lib builds such a directory, and media() gives AppTestBase the default 4×4×4
 * library before the phone starts. usb() connects, opens the music page, picks the USB input and
 * waits for the list to load, while recording every USB status text. Tests then click list rows,
 * tap transport buttons and swap the amplifier's media to check positions, highlighting, play
 * state and list reloading.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.bravevel.nakamichi_application_660a.R;

/** The amplifier's USB source on the music page. */
public class UsbMusicTest extends AppTestBase {
    /**
     * The texts tv_usb_status takes, in order, with newlines turned to '/'. Tests clear it before
     * a step so only that step's progress, such as 1/12 .. 12/12, is seen.
     */
    private final List<String> status = new ArrayList<>();
    private File usb;
    /**
     * Seconds between consecutive folders' lengths in lib. It must be set before lib runs, and the
     * library built at startup always uses 125.
     */
    private int secs = 125;

    /**
     * Runs during AppTestBase's startup, so the library exists before the phone starts. It is also
     * kept in usb for later reinsertion.
     */
    @Override
    protected File media() throws Exception {
        return usb = lib(4, 4, 4);
    }

    /** Folders F0, F1.. of silent tracks fFtI (the third a .flac); a later folder's are secs shorter. */
    private File lib(int... counts) throws Exception {
        File root = temp.newFolder();
        for (int f = 0; f < counts.length; f++) {
            File dir = new File(root, "F" + f);
            dir.mkdir();
            for (int i = 0; i < counts[f]; i++) {
                try (RandomAccessFile file = new RandomAccessFile(new File(dir, "f" + f + "t" + i + (i == 2 ? ".flac" : ".mp3")), "rw")) {
                    // File length is 16000 bytes per second of play, and track i of folder f in n
                    // folders lasts (n − f)·secs + i s. For example, F0's third track in
                    // lib(4,4,4) is 3·125 + 2 = 377 s, shown as 06:17.
                    file.setLength(16000L * (secs * (counts.length - f) + i));
                }
            }
        }
        return root;
    }

    /** Connected, input 7 chosen on the music page, the list loaded; the USB status texts recorded. */
    private void usb() {
        connect();
        phone.tap("btn_page_music");
        ((TextView) activity.findViewById(R.id.tv_usb_status)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                status.add(s.toString().replace('\n', '/'));
            }
        });
        // The 5 s settle covers loading the list after the USB input is chosen.
        phone.tap("tv_input_6");
        phone.settle(5000);
    }

    /**
     * Clicks the row through the ListView's item click, as a tap would, then gives the device 1.5
     * s to answer.
     */
    private void row(String text) {
        ListView list = view("lv_usb_list");
        View row = phone.find(text);
        list.performItemClick(row, list.getPositionForView(row), 0);
        phone.settle(1500);
    }

    private void tap(String name) {
        phone.tap(name);
        phone.settle(1200);
    }

    /**
     * A single event at (1,1), so the pressed and released looks of a button can be checked apart.
     */
    private void touch(String name, int action) {
        view(name).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    /**
     * The activated row is the playing track.
     */
    private boolean lit(String row) {
        return phone.find(row).isActivated();
    }

    /**
     * Overall position over total, e.g. "3/12".
     */
    private String track() {
        return text("tv_track_now") + "/" + text("tv_track_all");
    }

    private void media(File folder, long ms) {
        phone.amplifier.setMediaFolder(folder);
        phone.settle(ms);
    }

    /**
     * The drawable resource the button's background was created from.
     */
    private int icon(String name) {
        return shadowOf(view(name).getBackground()).getCreatedFromResId();
    }

    @Test
    public void folderListLoadsThenFollowsThePlayingFolder() {
        usb();
        boolean loading = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            ArrayList<View> found = new ArrayList<>();
            d.getWindow().getDecorView().findViewsWithText(found, "Loading the music list", View.FIND_VIEWS_WITH_TEXT);
            loading |= !found.isEmpty();
        }
        // The loading dialog appears, and the status runs 1/12 .. 12/12, then clears.
        assertTrue(loading);
        assertTrue(status.toString(), status.contains("1/12") && status.contains("12/12"));
        assertEquals("", text("tv_usb_status"));
        assertEquals("Folders", text("tv_usb_title"));
        assertTrue(shown("F0/") && shown("F1/"));
        row("F1/");
        assertEquals("F1/", text("tv_usb_title"));
        // F0's first track is playing, so F1 shows no row lit.
        assertFalse(lit("1. f1t0.mp3") || lit("4. f1t3.mp3"));
        phone.tap("btn_usb_folders");
        assertEquals("Folders", text("tv_usb_title"));
        row("F0/");
        assertTrue(lit("1. f0t0.mp3") && !lit("2. f0t1.mp3"));
        phone.tap("btn_usb_folders");
        // At 2 s the folder list still shows. By 7 s the page has moved to the playing track's
        // folder.
        phone.settle(2000);
        assertEquals("Folders", text("tv_usb_title"));
        phone.settle(5000);
        assertEquals("F0/", text("tv_usb_title"));
    }

    @Test
    public void playbackReachesTheDeviceAndShows() {
        usb();
        row("F0/");
        // Row 3 of F0 is 3/12 overall. Its 377 s length sets the bar's max, and the progress
        // follows the shown seconds.
        row("3. f0t2.flac");
        assertEquals("3/12", track());
        assertTrue(lit("3. f0t2.flac") && !lit("1. f0t0.mp3"));
        assertEquals("F0", text("tv_folder"));
        assertEquals("f0t2.flac", text("tv_id3"));
        assertEquals("FLAC", text("tv_track_form"));
        assertEquals("06:17", text("tv_time_total_min") + text("tv_time_total_sec"));
        ProgressBar bar = view("music_progressbar");
        assertEquals(377, bar.getMax());
        assertEquals(Integer.parseInt(text("tv_time_sec")), bar.getProgress());
        assertTrue(bar.getProgress() > 0 && "Pause".equals(text("btn_play_pause")));
        // The USB input chosen again leaves the device playing.
        int at = bar.getProgress();
        tap("tv_input_6");
        phone.settle(2500);
        assertTrue(bar.getProgress() > at);
        // A pause freezes the shown time.
        tap("btn_play_pause");
        String paused = text("tv_time_sec");
        phone.settle(2000);
        assertEquals("Play", text("btn_play_pause"));
        assertEquals(paused, text("tv_time_sec"));
        // Next gives track 4 (.mp3), and two prevs reach 2 while the device stays paused.
        tap("btn_next");
        assertEquals("4/12", track());
        assertEquals("MP3", text("tv_track_form"));
        tap("btn_prev");
        tap("btn_prev");
        assertEquals("2/12", track());
        assertEquals("Play", text("btn_play_pause"));
        // The pressed look shows repeat-all. After release and 1.5 s the icon is repeat-1.
        touch("btn_repeat", MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.btn_repeat_all_press, icon("btn_repeat"));
        touch("btn_repeat", MotionEvent.ACTION_UP);
        phone.settle(1500);
        assertEquals(R.drawable.btn_repeat_1_normal, icon("btn_repeat"));
        // Random play: the app picks the track itself (play by index), which also starts the
        // paused device; the device's own next would leave it paused.
        tap("btn_shuffle");
        phone.settle(1500);
        tap("btn_next");
        assertEquals("Pause", text("btn_play_pause"));
        assertTrue(text("btn_shuffle"), ((android.widget.Checkable) view("btn_shuffle")).isChecked());
    }

    /**
     * The amplifier's media changes to four folders of three. Cancel keeps the old folders.
     * Confirm reloads with a 12/12 status and shows F3 and its tracks.
     */
    @Test
    public void refreshAsksThenReloadsFromTheDevice() throws Exception {
        usb();
        phone.amplifier.setMediaFolder(lib(3, 3, 3, 3));
        phone.tap("btn_usb_refresh");
        assertTrue(shown("Reload the music list from the device?"));
        phone.tap("btn_dialog_cancel");
        phone.settle(2000);
        assertTrue(shown("F0/") && !shown("F3/"));
        status.clear();
        phone.tap("btn_usb_refresh");
        phone.tap("btn_dialog_ok");
        phone.settle(3000);
        assertTrue(shown("F3/"));
        assertTrue(status.toString(), status.contains("12/12"));
        row("F3/");
        assertTrue(shown("3. f3t2.flac"));
    }

    @Test
    public void volumeHeldStepsTheMusicVolume() {
        usb();
        assertEquals("Volume: 25", text("tv_music_vol"));
        // Holding add for 440 ms raises the value at 1800 from 25 to 27..29, and the label
        // follows. Holding sub for 6 s stops at 0.
        phone.tap("hold:btn_vol_add:440");
        phone.settle(700);
        int vol = param(1800);
        assertTrue(vol + "", vol > 26 && vol < 30);
        assertEquals("Volume: " + vol, text("tv_music_vol"));
        phone.tap("hold:btn_vol_sub:6000");
        phone.settle(700);
        assertEquals("Volume: 0", text("tv_music_vol"));
        assertEquals(0, param(1800));
    }

    /**
     * Without media the player is covered, the list is empty and btService has no folders. Input 2
     * can still be chosen, but choosing USB again toasts "No media", and 4006 and 4020's low 4
     * bits stay 2.
     */
    @Test
    public void noMediaCoversAndRefusesUsb() {
        usb();
        media(null, 2000);
        assertEquals("No media", text("tv_input_cover"));
        assertFalse(shown("layout_musicplayer_all"));
        assertEquals(0, ((ListView) activity.findViewById(R.id.lv_usb_list)).getCount());
        assertEquals(0, phone.btService.getFolderCount());
        tap("tv_input_2");
        phone.settle(2000);
        assertEquals(2, param(4020) & 0xf);
        tap("tv_input_6");
        assertEquals("No media", toast());
        phone.settle(3000);
        assertEquals(2, param(4006));
        assertEquals(2, param(4020) & 0xf);
    }

    /**
     * F1 starts at overall track 5, so its row 3 is 7/12. Prev from 5/12 crosses into F0, and the
     * list follows to F0/ with its fourth row lit.
     */
    @Test
    public void listPositionIsFolderStartPlusRow() {
        usb();
        row("F1/");
        row("3. f1t2.flac");
        assertEquals("7/12", track());
        assertEquals("f1t2.flac", text("tv_id3"));
        assertTrue(lit("3. f1t2.flac"));
        tap("btn_next");
        assertTrue(lit("4. f1t3.mp3") && !lit("3. f1t2.flac"));
        row("1. f1t0.mp3");
        assertEquals("5/12", track());
        tap("btn_prev");
        assertEquals("4/12", track());
        assertEquals("F0/", text("tv_usb_title"));
        assertTrue(lit("4. f0t3.mp3"));
    }

    @Test
    public void onlyTheFirst3000TracksArePlayed() throws Exception {
        // With secs 6, F1's first track is overall 3000, the last the app plays, and it lasts (2 −
        // 1)·6 = 6 s.
        secs = 6;
        File big = lib(2999, 2);
        media(big, 0);
        usb();
        phone.tap("btn_usb_folders");
        row("F1/");
        row("1. f1t0.mp3");
        assertEquals("3000/3000", track());
        // At the end of track 3000 (6 s) the app plays the first, not the device's 3001st.
        phone.settle(5000);
        assertEquals("1/3000", track());
        // Prev from 1 wraps to 3000, and next from 3000 wraps to 1.
        tap("btn_prev");
        assertEquals("3000/3000", track());
        tap("btn_next");
        assertEquals("1/3000", track());
        // With the list not known yet (just reopened after new media), the device's position counts.
        phone.tap("back");
        media(null, 2000);
        media(big, 5000);
        phone.tap("btn_page_music");
        phone.tap("btn_prev");
        phone.settle(1000);
        assertEquals("3000/3000", track());
    }

    /**
     * Reinserting the same 12-track media brings its folders back with no x/12 progress. An
     * 8-track library is loaded again (8/8) on each insertion.
     */
    @Test
    public void savedListIsRestoredOnlyForTheSameCountAboveTen() throws Exception {
        usb();
        status.clear();
        media(null, 2000);
        media(usb, 7000);
        assertTrue(shown("F0/") && shown("F1/"));
        assertTrue(status.toString(), status.stream().noneMatch(s -> s.contains("/12")));
        File small = lib(4, 4);
        media(null, 2000);
        media(small, 7000);
        assertTrue(status.toString(), status.contains("8/8"));
        status.clear();
        media(null, 2000);
        media(small, 7000);
        assertTrue(status.toString(), status.contains("8/8"));
        assertTrue(shown("F1/"));
    }
}

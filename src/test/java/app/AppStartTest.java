/*
 * Checks the screen the app opens on, before any connection.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class AppStartTest extends AppTestBase {

    @Test
    public void startsOnTheMainMenuWithBothServicesBound() {
        // Two bound connections are expected: one for each service.
        assertEquals(2, shadowOf(phone.app).getBoundServiceConnections().size());
        assertTrue(shown("btn_connect"));
        assertTrue(shown("btn_page_output"));
        assertTrue(shown("btn_page_music"));
        // The page's input name comes from BTService's table, seeded once it was bound.
        assertEquals("BT AUDIO", text("btn_main_input"));
        // Neither button exists before a connection.
        assertTrue(!shown("btn_link") && !shown("btn_play_pause"));
    }
}

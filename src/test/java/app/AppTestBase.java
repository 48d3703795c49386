package app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;

import com.bravevel.nakamichi_application_660a.activity.MainActivity;
import start.Phone;

/**
 * Starts the app as the start command does: the phone's part from start.Phone, the amplifier
 * stand-in on the shared socket.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected Phone phone;
    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        phone = new Phone(media());
        activity = phone.start();
    }

    @After
    public void stopAmplifier() {
        phone.amplifier.stop();
    }

    /** The amplifier's USB media: none unless a test class gives some. */
    protected File media() throws Exception {
        return null;
    }

    /** The first connection: the title bar's toggle, then the amplifier in the device dialog. */
    protected void connect() {
        phone.tap("btn_connect");
        phone.tap(Phone.AMPLIFIER);
        phone.settle(1500);
    }

    /** A frame of 16-bit words; bad is added to its sum. */
    protected static byte[] frame(int cmd, int bad, int... words) {
        byte[] f = new byte[words.length * 2 + 5];
        f[0] = (byte) 0xAA;
        f[1] = (byte) cmd;
        f[3] = (byte) (words.length * 2);
        int sum = cmd + f[3] + bad;
        for (int i = 0; i < words.length; i++) {
            sum += (words[i] >> 8) + (words[i] & 255);
            f[4 + i * 2] = (byte) (words[i] >> 8);
            f[5 + i * 2] = (byte) words[i];
        }
        f[f.length - 1] = (byte) sum;
        return f;
    }

    /** Writes a value straight into the amplifier as if set on the device. */
    protected void poke(int addr, int val) throws Exception {
        OutputStream out = phone.socket.getOutputStream();
        out.write(frame(1, 0, addr, val));
        out.flush();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(String name) {
        return (T) phone.find(name);
    }

    protected int param(int address) {
        return phone.amplifier.param(address);
    }

    protected boolean shown(String name) {
        return phone.find(name) != null;
    }

    protected void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}

package start;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/**
 * Starts the app under Robolectric with the amplifier stand-in attached and prints the screen;
 * each argument is a tap word of Phone.tap, tapped in order, the screen printed after each.
 * Robolectric's main thread never ends, so main exits by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader, so the taps travel as a property.
        System.setProperty("taps", String.join(",", args));
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String media = System.getProperty("media", "");
        Phone phone = new Phone(media.isEmpty() ? sampleMedia() : new File(media));
        // The phone's own music: the given folder's files or the same sample.
        String music = System.getProperty("music", "");
        phone.music(music.isEmpty() ? sampleMedia() : new File(music), "");
        phone.start();
        phone.answerA2dp();
        // The phone answers the app's permission request: all of them are granted.
        ShadowActivity.PermissionsRequest request = shadowOf(phone.activity).getLastRequestedPermission();
        phone.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        phone.settle(300);
        System.out.println(phone.screen());
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            System.out.println("== tap " + tap);
            phone.tap(tap.trim());
            phone.settle(1000);
            System.out.println(phone.screen());
        }
    }

    /** Two folders of silent tracks, their lengths (size / 16000 s) set by the file size. */
    static File sampleMedia() throws Exception {
        File root = Files.createTempDirectory("media").toFile();
        String[][] folders = {{"Rock", "Highway.mp3", "Thunder.mp3"}, {"Jazz", "Blue.flac", "Night.wav", "Rain.mp3"}};
        for (String[] folder : folders) {
            File dir = new File(root, folder[0]);
            dir.mkdir();
            for (int i = 1; i < folder.length; i++) {
                try (RandomAccessFile file = new RandomAccessFile(new File(dir, folder[i]), "rw")) {
                    file.setLength(16000L * (150 + 30 * i));
                }
            }
        }
        return root;
    }
}

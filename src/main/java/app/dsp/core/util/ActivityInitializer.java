package app.dsp.core.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window set-up for the main activity: the screen stays on while the app is used in the car.
 */
public class ActivityInitializer {

    public static void init(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}

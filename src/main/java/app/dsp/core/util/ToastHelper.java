/*
 * Shows short toasts using the application context taken from any given context, so the helper
 * keeps no activity alive.
 */
package app.dsp.core.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short toasts through the application context.
 */
public class ToastHelper {

    private final Context context;

    public ToastHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public void show(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}

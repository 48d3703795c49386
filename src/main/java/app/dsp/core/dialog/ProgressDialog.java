/*
 * Keeps the message, spinner state and percent in fields and pushes them to the views through
 * refresh. Every setter calls refresh, and onCreateView calls it once the views are found. Until
 * the views exist, refresh does nothing, so earlier values wait in the fields.
 */
package app.dsp.core.dialog;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravevel.nakamichi_application_660a.R;

/**
 * A waiting message with a spinner and a percent text. The setters may be called before the view
 * exists: their values are kept and shown when it is made.
 */
public class ProgressDialog extends DialogFragment {

    private String message = "";
    /**
     * startLoading is the only writer, so once set it stays true for this instance.
     */
    private boolean loading;
    /**
     * A negative value shows an empty percent text, so -1 keeps it blank until setProgress is
     * called. For example, 42 shows "42%".
     */
    private int percent = -1;
    private TextView messageText;
    private TextView percentText;
    private ProgressBar spinner;

    @SuppressLint("ValidFragment")
    public ProgressDialog(Context context) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_progress, container, false);
        messageText = v.findViewById(R.id.tv_progress_message);
        percentText = v.findViewById(R.id.tv_progress_percent);
        spinner = v.findViewById(R.id.progress_loading);
        refresh();
        return v;
    }

    private void refresh() {
        // messageText stands guard for all three views, since onCreateView assigns them together
        // before calling refresh.
        if (messageText == null) {
            return;
        }
        messageText.setText(message);
        // INVISIBLE rather than GONE keeps the spinner's space in the layout.
        spinner.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        percentText.setText(percent < 0 ? "" : percent + "%");
    }

    public void setMessage(String message) {
        this.message = message;
        refresh();
    }

    public void startLoading() {
        loading = true;
        refresh();
    }

    public void setProgress(int percent) {
        this.percent = percent;
        refresh();
    }
}

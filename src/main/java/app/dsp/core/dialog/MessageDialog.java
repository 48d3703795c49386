/*
 * Shows a message with OK and Cancel buttons, and reports either tap through onResult. Each report
 * carries the stored type and whether OK was pressed. The type and message can be set before the
 * view is made; onCreateView copies the message into the view.
 */
package app.dsp.core.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravevel.nakamichi_application_660a.R;

/**
 * A message to confirm or cancel. The type tells the listener which question was answered.
 */
public class MessageDialog extends DialogFragment {

    private MessageDialogListener listener;
    /**
     * Passed back unchanged with each answer, so one listener can tell several questions apart. It
     * is 0 unless setType is called.
     */
    private int type;
    private String message = "";
    private TextView messageText;
    private Button okButton;
    private Button cancelButton;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons share this listener. The comparison with okButton turns the tap into
            // the confirmed flag, so any other view counts as cancel.
            listener.onResult(type, v == okButton);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_message, container, false);
        messageText = v.findViewById(R.id.tv_dialog_message);
        messageText.setText(message);
        okButton = v.findViewById(R.id.btn_dialog_ok);
        okButton.setOnClickListener(clickListener);
        cancelButton = v.findViewById(R.id.btn_dialog_cancel);
        cancelButton.setOnClickListener(clickListener);
        return v;
    }

    public void setListener(MessageDialogListener listener) {
        this.listener = listener;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** Kept until the view exists, or shown at once when it does. */
    public void setMessage(String message) {
        this.message = message;
        if (messageText != null) {
            messageText.setText(message);
        }
    }
}

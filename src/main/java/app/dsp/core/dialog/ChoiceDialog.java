package app.dsp.core.dialog;

import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.bravevel.nakamichi_application_660a.R;

/**
 * A list of rows to pick one from. The rows are asked from the listener each time the view is
 * made; every selectable row carries its index as its tag.
 */
public class ChoiceDialog extends DialogFragment {

    private ChoiceDialogListener listener;
    private String title = "";
    private TextView titleText;

    /** One row: a header (or null) shown above it, and whether it is enabled and visible. */
    private static class Item {
        int index;
        String text;
        String header;
        boolean enabled;
        boolean visible;

        Item(int index, String text, String header, boolean enabled, boolean visible) {
            this.index = index;
            this.text = text;
            this.header = header;
            this.enabled = enabled;
            this.visible = visible;
        }
    }

    private final List<Item> items = new ArrayList<>();

    private View.OnClickListener rowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.onItemSelected((Integer) v.getTag());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_choice, container, false);
        titleText = v.findViewById(R.id.tv_dialog_title);
        LinearLayout rows = v.findViewById(R.id.layout_choice_items);
        items.clear();
        listener.onPrepareItems();
        titleText.setText(title);
        for (Item item : items) {
            if (item.header != null) {
                TextView header = newRow(item.header);
                header.setTypeface(null, Typeface.BOLD);
                rows.addView(header);
            }
            TextView row = newRow(item.text);
            row.setTag(item.index);
            row.setEnabled(item.enabled);
            // Disabled rows get no click listener, so they don't react even to performClick.
            if (item.enabled) {
                row.setOnClickListener(rowListener);
            } else {
                row.setAlpha(0.4f);
            }
            row.setVisibility(item.visible ? View.VISIBLE : View.GONE);
            rows.addView(row);
        }
        return v;
    }

    private TextView newRow(String text) {
        TextView row = new TextView(getActivity());
        row.setText(text);
        row.setTextSize(18);
        row.setPadding(24, 16, 24, 16);
        return row;
    }

    public void setListener(ChoiceDialogListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    public void addCheckItem(int index, String text, boolean enabled, boolean visible) {
        items.add(new Item(index, text, null, enabled, visible));
    }

    /** The item starts a section: header is shown on its own row above it. */
    public void addGroupItem(int index, String text, String header, boolean enabled) {
        items.add(new Item(index, text, header, enabled, true));
    }

    public void addOption(int index, String text) {
        items.add(new Item(index, text, null, true, true));
    }
}

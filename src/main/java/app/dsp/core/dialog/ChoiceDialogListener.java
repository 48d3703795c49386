package app.dsp.core.dialog;

public interface ChoiceDialogListener {
    /** Called each time the dialog's view is made: the listener adds the rows and sets the title. */
    void onPrepareItems();

    void onItemSelected(int num);
}

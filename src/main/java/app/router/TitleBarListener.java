package app.router;

/**
 * Title bar buttons: 0 back, 1 connect toggle (state = checked), 2 input button.
 */
public interface TitleBarListener {
    void onButtonClick(int btnId, boolean state);
}

/*
 * Receives parameter writes as address and value pairs, plus a request to resync everything.
 */
package app.router;

public interface RouterCallback {
    void onValueChanged(int address, int value);

    void onSyncAll();
}

/*
 * Receives the yes-or-no outcome of a permission request.
 */
package app.dsp.core.permission;

public interface PermissionListener {
    void onResult(boolean result);
}

/*
 * Stand-in for the obfuscated support library's DialogFragment, handing on to the platform's
 * android.app.DialogFragment, with the same routing of onCreate/onCreateView/onDestroy as g.
 */
package a.b.c.a;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class d extends DialogFragment {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        S(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return W(inflater, container, savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        Z();
    }

    /** onCreate */
    public void S(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** onCreateView */
    public View W(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /** onDestroy */
    public void Z() {
        super.onDestroy();
    }

    /** isAdded */
    public boolean F() {
        return isAdded();
    }

    /** dismiss */
    public void b1() {
        dismissAllowingStateLoss();
    }

    /** setCancelable */
    public void g1(boolean cancelable) {
        setCancelable(cancelable);
    }

    /** show */
    public void i1(m manager, String tag) {
        show(manager.manager, tag);
    }
}

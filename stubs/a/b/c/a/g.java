/*
 * Stand-in for the obfuscated support library's Fragment. It hands on to the platform's
 * android.app.Fragment: the platform calls onCreate/onCreateView/onDestroy, which are routed to
 * the short names the app overrides.
 */
package a.b.c.a;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class g extends Fragment {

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

    /** getChildFragmentManager */
    public m l() {
        return new m(getChildFragmentManager());
    }

    /** getFragmentManager */
    public m q() {
        return new m(getFragmentManager());
    }

    /** getResources */
    public Resources w() {
        return getResources();
    }
}

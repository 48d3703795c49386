/*
 * Stand-in for the obfuscated support library's FragmentManager, handing on to the platform's.
 */
package a.b.c.a;

import android.app.FragmentManager;

public class m {
    final FragmentManager manager;

    m(FragmentManager manager) {
        this.manager = manager;
    }

    /** beginTransaction */
    public q a() {
        return new q(manager.beginTransaction());
    }
}

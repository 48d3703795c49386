/*
 * Stand-in for the obfuscated support library's FragmentTransaction, handing on to the
 * platform's.
 */
package a.b.c.a;

import android.app.Fragment;
import android.app.FragmentTransaction;

public class q {
    private final FragmentTransaction transaction;

    q(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** add */
    public q b(int containerViewId, Fragment fragment) {
        transaction.add(containerViewId, fragment);
        return this;
    }

    /** add with a tag */
    public q c(Fragment fragment, String tag) {
        transaction.add(fragment, tag);
        return this;
    }

    /** commit */
    public int d() {
        return transaction.commit();
    }

    /** commitAllowingStateLoss */
    public int e() {
        return transaction.commitAllowingStateLoss();
    }

    /** hide */
    public q f(Fragment fragment) {
        transaction.hide(fragment);
        return this;
    }

    /** show */
    public q h(Fragment fragment) {
        transaction.show(fragment);
        return this;
    }
}

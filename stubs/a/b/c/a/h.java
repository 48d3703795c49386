/*
 * Stand-in for the obfuscated support library's FragmentActivity, handing on to the platform's
 * Activity.
 */
package a.b.c.a;

import android.app.Activity;

public class h extends Activity {

    /** getFragmentManager */
    public m e() {
        return new m(getFragmentManager());
    }
}

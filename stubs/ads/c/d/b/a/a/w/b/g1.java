// Stand-in for the ads SDK's logging helpers: plain android.util.Log with tag "Ads".
package c.d.b.a.a.w.b;

import android.util.Log;

public class g1 {
    public static void f(String message) {
        Log.i("Ads", message);
    }

    public static void g(String message, Throwable throwable) {
        Log.w("Ads", message, throwable);
    }

    public static void j(String message, Throwable throwable) {
        Log.e("Ads", message, throwable);
    }
}

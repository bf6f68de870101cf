// Stand-in for the ads SDK's singleton holder: a() does nothing, no ad server.
package c.d.b.a.h.a;

import android.content.Context;

public class q40 {
    public static q40 b;

    public void a(Context context, String appId) {
    }
}

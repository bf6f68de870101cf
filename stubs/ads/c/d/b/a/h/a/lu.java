// Stand-in for the ads SDK's flag list: nothing is loaded, flags keep their defaults.
package c.d.b.a.h.a;

import android.content.Context;

public class lu {
    public static final du<Boolean> i3 = new du<>(false);

    public static void a(Context context) {
    }
}

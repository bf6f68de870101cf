// Stand-in for the ads SDK's Handler subclass: a plain android.os.Handler.
package c.d.b.a.h.h;

import android.os.Handler;
import android.os.Looper;

public class a_2 extends Handler {
    public a_2(Looper looper) {
        super(looper);
    }
}

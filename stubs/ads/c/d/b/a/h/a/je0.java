// Stand-in for the ads SDK's main-thread handler holder.
package c.d.b.a.h.a;

import android.os.Handler;
import android.os.Looper;

public class je0 {
    public static final Handler b = new Handler(Looper.getMainLooper());
}

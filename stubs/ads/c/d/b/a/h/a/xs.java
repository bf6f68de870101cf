// Stand-in for the ads SDK's initialization-finished task: marks the manager initialised and tells the listener.
package c.d.b.a.h.a;

import c.d.b.a.a.v.b_2;
import c.d.b.a.a.v.c_2;

public class xs implements Runnable {
    private final at manager;
    private final c_2 listener;

    public xs(at manager, c_2 listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void run() {
        b_2 status;
        synchronized (manager.b) {
            manager.d = false;
            manager.e = true;
            manager.a.clear();
            status = manager.g;
        }
        listener.a(status);
    }
}

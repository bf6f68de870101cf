// Stand-in for the ads SDK's "initialization unavailable" status.
package c.d.b.a.h.a;

import c.d.b.a.a.v.b_2;

public class ys implements b_2 {
    private final at manager;

    public ys(at manager) {
        this.manager = manager;
    }
}

// Stand-in for the ads SDK's initialization callback: never called, as there is no ad server.
package c.d.b.a.h.a;

public class zs {
    private final at manager;

    public zs(at manager) {
        this.manager = manager;
    }
}

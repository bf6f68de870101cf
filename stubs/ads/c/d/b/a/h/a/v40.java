// Stand-in for the ads SDK's adapter creator: empty, no adapters are loaded.
package c.d.b.a.h.a;

public class v40 {
}

// Stand-in for the ads SDK's flag access singleton: flags read as their defaults.
package c.d.b.a.h.a;

public class jq {
    public static final jq d = new jq();

    public final FlagReader c = new FlagReader();
}

// Stand-in for the ads SDK's flag reader: returns each flag's default, nothing is fetched.
package c.d.b.a.h.a;

public class FlagReader {
    public <T> T a(du<T> flag) {
        return flag.defaultValue;
    }
}

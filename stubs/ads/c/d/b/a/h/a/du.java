// Stand-in for an ads SDK flag: holds only its default value.
package c.d.b.a.h.a;

public class du<T> {
    final T defaultValue;

    public du(T defaultValue) {
        this.defaultValue = defaultValue;
    }
}

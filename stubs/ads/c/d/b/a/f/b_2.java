// Stand-in for the ads SDK's object wrapper: just keeps the wrapped value.
package c.d.b.a.f;

public class b_2<T> extends a_2.a_3 {
    private final T value;

    public b_2(T value) {
        this.value = value;
    }
}

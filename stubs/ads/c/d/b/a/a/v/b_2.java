// Stand-in for the ads SDK's initialization status type: carries nothing, no ad server here.
package c.d.b.a.a.v;

public interface b_2 {
}

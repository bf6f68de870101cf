// Stand-in for a support-library type the app only names as a parameter type: empty.
package b.j.b;

public class m {
}

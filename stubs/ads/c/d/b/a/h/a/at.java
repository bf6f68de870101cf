// Stand-in for the ads SDK's settings manager: no ad server, nothing is fetched.
package c.d.b.a.h.a;

import android.content.Context;

import c.d.b.a.a.v.b_2;
import c.d.b.a.a.v.c_2;

import java.util.ArrayList;
import java.util.List;

public class at {
    private static at instance;

    public final List<c_2> a = new ArrayList<>();
    public final Object b = new Object();
    public boolean d;
    public boolean e;
    public SettingsClient c_4;
    public b_2 g;

    public static synchronized at a() {
        if (instance == null) {
            instance = new at();
        }
        return instance;
    }

    public String b() {
        return "stand-in-1";
    }

    public b_2 c() {
        return g;
    }

    public void d(Context context) {
        if (c_4 == null) {
            c_4 = new SettingsClient();
        }
    }
}

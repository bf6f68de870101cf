package app.effects;

import android.content.Context;

import c.d.b.a.a.w.b.g1;

// Shows a full-screen ad to free users
public class InterstitialAdLoader {
    public final Context context;

    /**
     * Only stores the context. loadAd reports no result back to the caller.
     */
    public InterstitialAdLoader(Context context) {
        this.context = context;
    }

    public void loadAd() {
        // The ads SDK here is a stand-in with no ad server, so no interstitial can be filled
        g1.f("Interstitial not loaded: no ad server");
    }
}

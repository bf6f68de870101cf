/*
 * Robolectric tests cover startup, billing and ads. LiveMicApp must create its Realm key in
 * preferences. Billing setup starts and interstitial loads are counted from verbose BillingClient
 * and Ads log lines. Purchase and SKU responses are stored as Realm records, and pro status is
 * read from AppUtils.enabled. restart() simulates a fresh process with a chosen adshow_count
 * before HomeActivity starts again.
 */
package com.ixlavo.livemickaraoke;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.effects.*;
import app.effects.model.PurchaseRecord;
import app.effects.model.SkuRecord;

import c.d.b.a.h.a.at;

import com.android.billingclient.api.*;
import com.android.billingclient.api.BillingClient.BillingResponseCode;

import io.realm.Realm;
import io.realm.RealmObject;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreBillingTest {
    /**
     * The product id that purchases and SKU details carry in these tests.
     */
    private static final String SKU = "com.ixlavo.livemickaraoke";
    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() {
        TestSupport.newProcess();
        // Makes BillingClient lines loggable so setupStarts() can count them.
        ShadowLog.setLoggable("BillingClient", Log.VERBOSE);
    }

    @After
    public void tearDown() {
        if (home != null) home.pause().stop().destroy();
        PreferenceHolder.instance = null; // the next test's application would start with it
    }

    @Test
    public void startStoresTheDefaultKeyAndRefusesAKeyOfAnotherLength() {
        LiveMicApp app = (LiveMicApp) RuntimeEnvironment.getApplication();
        // With the default Realm configuration cleared, onCreate must set it again and store a
        // default access_id. Opening the default Realm confirms the configuration is back.
        Realm.setDefaultConfiguration(null);
        app.onCreate();
        assertEquals("KEY_PLACEHOLDER_KEY_PLACEHOLDER_KEY_PLACEHOLDER_KEY_PLACEHOLDER_", prefs().getString("access_id", null));
        Realm.getDefaultInstance().close();
        // A stored key of 5 characters is refused by the 64-byte check. Clearing the holder makes
        // onCreate read the new value.
        prefs().edit().putString("access_id", "short").commit();
        PreferenceHolder.instance = null;
        try {
            app.onCreate();
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("The provided key must be 64 bytes. Yours was: 5", e.getMessage());
        }

    }

    @Test
    public void freeStartsInitialiseAdsQuerySkusAndLoadAnAdOnEverySecondFailedCheck() {
        at ads = at.a();
        ads.d = ads.e = false;
        // A free start begins billing setup once and loads no interstitial yet.
        home = TestSupport.startHome();
        assertTrue(ads.e && !ads.d);
        assertEquals(1, setupStarts());
        assertEquals(0, adLoads());
        // Starting with adshow_count 2 loads one ad. Starting with 3 loads none, and that start
        // leaves the count at 4.
        restart(2);
        assertEquals(1, adLoads());
        restart(3);
        assertEquals(1, adLoads());
        assertEquals(4, prefs().getInt("adshow_count", 0));
        assertFalse(AppUtils.enabled);
    }

    @Test
    public void purchaseUpdateStoresItTurnsProOnAndTheNextStartIsPro() throws Exception {
        home = TestSupport.startHome();
        PurchasesUpdatedListener update = BillingManager.getInstance(home.get()).purchaseListener;
        // After a cancelled result, a state-4 purchase and another product, one record is stored
        // and pro stays off. State 0 for SKU then turns pro on and adds a second record.
        update.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), purchase(SKU, 0));
        update.onPurchasesUpdated(result(BillingResponseCode.OK), purchase(SKU, 4));
        update.onPurchasesUpdated(result(BillingResponseCode.OK), purchase("other", 0));
        assertFalse(AppUtils.enabled);
        assertEquals(1, stored(PurchaseRecord.class));
        update.onPurchasesUpdated(result(BillingResponseCode.OK), purchase(SKU, 0));
        assertTrue(AppUtils.enabled);
        assertEquals(2, stored(PurchaseRecord.class));
        // A pro start keeps pro on and leaves adshow_count at 0.
        restart(0);
        assertTrue(AppUtils.enabled);
        assertEquals(0, prefs().getInt("adshow_count", 0));
    }

    @Test
    public void skuResponsesKeepOneRecordAndGoProShowsItsPriceButBuysNothingWithoutAStore() throws Exception {
        home = TestSupport.startHome();
        HomeActivity a = home.get();
        // Without a connected store, the go-pro purchase only shows a toast.
        AlertDialog pro = goProFromDemoEffect(a);
        pro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("Store unavailable, try again later", ShadowToast.getTextOfLatestToast());
        // Leftover dialogs and the effects popup are closed before the billing callbacks are
        // driven by hand.
        ShadowAlertDialog.getShownDialogs().forEach(d -> d.dismiss());
        shadowOf(a.getApplication()).getLatestPopupWindow().dismiss();
        BillingManager m = BillingManager.getInstance(a);
        SkuDetailsListener listener = new SkuDetailsListener(m, null);
        // An ERROR response leaves billing uninitialised, so a connectivity broadcast starts setup
        // a second time.
        listener.onSkuDetailsResponse(result(BillingResponseCode.ERROR), sku("$0.99"));
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();
        assertEquals(2, setupStarts());
        // Two OK responses mark billing initialised and keep a single SkuRecord holding the latest
        // price.
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), sku("$1.99"));
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), sku("$2.49"));
        assertTrue(m.initialized);
        assertEquals(1, stored(SkuRecord.class));
        // Once billing is initialised, a connectivity change starts no further setup.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();
        assertEquals(2, setupStarts());
        AppUtils.showGoProDialog(a);
        pro = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The go-pro message ends with the stored price, yet buying still leaves pro off.
        assertTrue(shadowOf(pro).getMessage().toString().endsWith(" for $2.49."));
        pro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertFalse(AppUtils.enabled);
    }

    @Test
    public void exportAdLoadsAfterTwoSecondsForFreeUsersOnly() throws Exception {
        long start = SystemClock.uptimeMillis();
        ActivityController<LMPlayerActivity> free = player(false);
        ActivityController<LMPlayerActivity> paid = player(true);
        assertEquals(0, adLoads());
        // Idles the looper up to 10 ms before the 2 s mark, measured from before either activity
        // was built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 1990 - SystemClock.uptimeMillis()));
        assertEquals(0, adLoads());
        // Both lists finish loading and exactly one interstitial loads. Three more seconds add
        // none.
        TestSupport.waitFor(() -> listed(free) && listed(paid) && adLoads() == 1, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, adLoads());
        free.pause().stop().destroy();
        paid.pause().stop().destroy();
    }

    private void restart(int adCount) {
        home.pause().stop().destroy();
        TestSupport.newProcess();
        prefs().edit().putInt("adshow_count", adCount).commit();
        home = TestSupport.startHome();
    }

    /**
     * Opens the effects panel, taps its last entry, picks the fifth effect and presses the neutral
     * button, which leads to the go-pro dialog.
     */
    private static AlertDialog goProFromDemoEffect(HomeActivity a) {
        a.fxBtn.performClick();
        TestSupport.idle();
        RecyclerView panel = a.monitorTrack.popupHelper.rootView.findViewById(R.id.effect_recycler);
        panel.getChildAt(panel.getChildCount() - 1).performClick();
        TestSupport.idle();
        RecyclerView effects = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.effect_list_recycler);
        effects.getChildAt(4).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static ActivityController<LMPlayerActivity> player(boolean purchased) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LMPlayerActivity.class)
                .putExtra("showAd", true).putExtra("hasPurchased", purchased);
        return Robolectric.buildActivity(LMPlayerActivity.class, i).setup();
    }

    private static boolean listed(ActivityController<LMPlayerActivity> c) {
        // With no recordings, the list loads empty and the RecyclerView is hidden.
        return c.get().recyclerView.getVisibility() == View.GONE;
    }

    private static SharedPreferences prefs() {
        return PreferenceHolder.getInstance(RuntimeEnvironment.getApplication()).preferences;
    }

    private static int stored(Class<? extends RealmObject> type) {
        return Realm.getDefaultInstance().where(type).findAll().size();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Builds a one-item purchase list from JSON. The token joins sku and state so each purchase is
     * distinct.
     */
    private static List<Purchase> purchase(String sku, int state) throws Exception {
        return Collections.singletonList(new Purchase("{productIds:['" + sku + "'],purchaseToken:'t" + sku + state
                + "',purchaseState:" + state + "}", "sig"));
    }

    /**
     * Builds SKU details for the fixed product with the given price.
     */
    private static List<SkuDetails> sku(String price) throws Exception {
        return Collections.singletonList(new SkuDetails("{productId:'" + SKU + "',type:inapp,price:'" + price + "'}"));
    }

    /**
     * Counts interstitial load lines logged under Ads.
     */
    private static long adLoads() {
        return ShadowLog.getLogsForTag("Ads").stream().filter(l -> l.msg.startsWith("Interstitial")).count();
    }

    /**
     * Counts billing setup starts from BillingClient log lines.
     */
    private static long setupStarts() {
        return ShadowLog.getLogsForTag("BillingClient").stream().filter(l -> l.msg.startsWith("Starting")).count();
    }
}

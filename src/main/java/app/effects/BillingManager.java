/*
 * Wraps one billing client that connects, looks up the details of a single hard-coded in-app SKU
 * and handles purchase updates. querySkus opens the connection and, once setup reports OK, hands
 * the query to SkuDetailsListener, which sets initialized so later querySkus calls return at once.
 * Completed purchases arriving through purchaseListener are written to Realm by
 * PurchaseSaveTransaction, set AppUtils.enabled when they contain the SKU, and are acknowledged.
 * getInstance keeps one shared instance in a static field.
 */
package app.effects;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class BillingManager {
	public final BillingClient billingClient;
	public boolean initialized;
	public Activity activity;
	public static BillingManager instance;

	/**
	 * Creates the shared instance on the first call only; the context passed to later calls is not
	 * used.
	 */
	public static BillingManager getInstance(Context appContext) {
		if(instance == null)
			instance = new BillingManager(appContext);

		return instance;
	}

	public interface CountCallback {
		void onCountReceived(int count);
	}

	public interface ResultCallback {
	}

	// A SKU query to run later, with the callback that receives the count
	public static class PendingQuery {
		public final BillingManager manager;
		public final CountCallback listener;

		public PendingQuery(BillingManager manager, CountCallback listener) {
			this.manager = manager;
			this.listener = listener;
		}
	}

	public BillingManager(Context context) {
		// purchaseListener is a field initializer, which Java runs before this constructor body,
		// so it is already set when handed to the builder.
		this.billingClient = BillingClient.newBuilder(context).setListener(purchaseListener).enablePendingPurchases().build();
	}

	public void querySkus(CountCallback callback) {
		// Returns only after SkuDetailsListener has stored a successful result; until then each
		// call starts a new connection.
		if(initialized) return;

		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingServiceDisconnected() {
			}

			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Only an OK setup leads to the query; any other code, or a disconnect, ends
				// without reaching the callback.
				if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					List<String> skuList = new ArrayList<>();
					skuList.add("com.ixlavo.livemickaraoke");

					SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
					params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
					billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsListener(BillingManager.this, callback));
				}
			}
		});
	}

	public final PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			// Failed or cancelled updates, and a null list, are ignored.
			if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
				handlePurchases(purchases);
			}
		}
	};

	void handlePurchases(List<Purchase> purchases) {
		for(Purchase purchase : purchases) {
			if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
				// Stores the whole list once for every completed purchase
				Realm.getDefaultInstance().executeTransaction(new PurchaseSaveTransaction(this, purchases));
			}
			else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
				// Pending purchases are not stored.
			}
		}

		// Only PURCHASED entries unlock the feature and are acknowledged, each with its own token.
		for(Purchase purchase : purchases) {
			if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
				continue;
			}

			if(purchase.getSkus().contains("com.ixlavo.livemickaraoke")) {
				AppUtils.enabled = true;
			}

			// Acknowledge the purchase
			AcknowledgePurchaseParams acknowledgePurchaseParams =
			        AcknowledgePurchaseParams.newBuilder()
			                .setPurchaseToken(purchase.getPurchaseToken())
			                .build();

			billingClient.acknowledgePurchase(acknowledgePurchaseParams, new BillingAcknowledgeListener(this));
		}
	}
}

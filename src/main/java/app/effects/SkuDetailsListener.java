/*
 * Receives SKU details, stores each one's price and JSON in a Realm SkuRecord keyed by SKU id,
 * marks the manager initialized and reports how many details came back.
 */
package app.effects;

import app.effects.model.SkuRecord;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import io.realm.Realm;

import java.util.List;

public class SkuDetailsListener implements SkuDetailsResponseListener {
	public final BillingManager.CountCallback callback;
	public final BillingManager manager;

	public SkuDetailsListener(BillingManager manager, BillingManager.CountCallback callback) {
		this.manager = manager;
		this.callback = callback;
	}

	@Override
	public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuList) {
		// A failed response or null list returns without calling the callback and leaves
		// initialized false, so a later querySkus tries again.
		if(result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			return;
		}

		if(skuList == null) {
			return;
		}

		manager.initialized = true;
		Realm realm = Realm.getDefaultInstance();

		for(SkuDetails sku : skuList) {
			realm.executeTransaction(new Realm.Transaction() {
				@Override
				public void execute(Realm realm) {
					SkuRecord skuRecord = realm.where(SkuRecord.class).equalTo("skuID", sku.getSku()).findFirst();
					if(skuRecord == null) skuRecord = realm.createObject(SkuRecord.class, sku.getSku());
					// The type is fixed to inapp, matching the query type set in BillingManager.
					skuRecord.setType("inapp");
					skuRecord.setPrice(sku.getPrice());
					skuRecord.setOriginalJson(sku.getOriginalJson());
				}
			});
		}

		if(callback != null) callback.onCountReceived(skuList.size());
	}
}

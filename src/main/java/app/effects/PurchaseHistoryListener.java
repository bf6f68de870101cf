/*
 * Handles the purchase history reply: it saves or updates a Realm PurchaseRecord for each history
 * entry, keyed by purchase token, and reports through the callback whether any entry contains the
 * wanted SKU. Callers must pass a HomeActivity.PurchaseCheckCallback, since the callback is cast
 * to that type.
 */
package app.effects;

import app.effects.model.PurchaseRecord;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.ixlavo.livemickaraoke.HomeActivity;

import io.realm.Realm;

import java.util.List;

public class PurchaseHistoryListener implements PurchaseHistoryResponseListener {
	public final BillingManager.ResultCallback callback;
	public final String sku;

	public PurchaseHistoryListener(BillingManager manager, BillingManager.ResultCallback callback, String purchaseToken) {
		this.callback = callback;
		// The third argument is kept as the SKU to look for and is matched against each record's
		// SKU list.
		this.sku = purchaseToken;
	}

	@Override
	public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> purchaseHistoryList) {
		// A null list reports false without checking the response code.
		if(purchaseHistoryList == null) {
			if(callback != null) ((HomeActivity.PurchaseCheckCallback) callback).onPurchaseChecked(false);
			return;
		}

		boolean hasPurchase = false;

		if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			int matched = 0;

			for(PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryList) {
				if(purchaseHistoryRecord.getSkus().contains(sku)) {
					matched++;
				}

				// Each entry gets its own transaction, and only its first SKU is saved.
				Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
					@Override
					public void execute(Realm realm) {
						PurchaseRecord record = realm.where(PurchaseRecord.class).equalTo("purchaseToken", purchaseHistoryRecord.getPurchaseToken()).findFirst();
						if(record == null) record = realm.createObject(PurchaseRecord.class, purchaseHistoryRecord.getPurchaseToken());
						record.setOriginalJson(purchaseHistoryRecord.getOriginalJson());
						record.setSku(purchaseHistoryRecord.getSkus().get(0));
						record.setPurchaseTime(purchaseHistoryRecord.getPurchaseTime());
						record.setSignature(purchaseHistoryRecord.getSignature());
					}
				});
			}

			if(purchaseHistoryList.size() > 0 && matched > 0) hasPurchase = true;
		}

		if(callback != null) ((HomeActivity.PurchaseCheckCallback) callback).onPurchaseChecked(hasPurchase);
	}
}

/*
 * Realm transaction that upserts one PurchaseRecord per purchase in the given list, with the
 * purchase token as primary key.
 */
package app.effects;

import app.effects.model.PurchaseRecord;

import com.android.billingclient.api.Purchase;

import io.realm.Realm;

import java.util.List;

public class PurchaseSaveTransaction implements Realm.Transaction {
	public final List<Purchase> purchases;

	public PurchaseSaveTransaction(BillingManager manager, List<Purchase> purchases) {
		this.purchases = purchases;
	}

	@Override
	public void execute(Realm realm) {
		for(Purchase purchase : purchases) {
			PurchaseRecord record = realm.where(PurchaseRecord.class).equalTo("purchaseToken", purchase.getPurchaseToken()).findFirst();
			// A new row is created only when no record has this token, so a repeated token updates
			// the existing row; only the first SKU is kept.
			if(record == null) record = realm.createObject(PurchaseRecord.class, purchase.getPurchaseToken());
			record.setOriginalJson(purchase.getOriginalJson());
			record.setSku(purchase.getSkus().get(0));
			record.setPurchaseTime(purchase.getPurchaseTime());
			record.setSignature(purchase.getSignature());
		}
	}
}

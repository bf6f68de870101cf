/*
 * Receives the billing client's reply to a purchase acknowledgement; the constructor and the
 * callback both ignore their arguments.
 */
package app.effects;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

public class BillingAcknowledgeListener implements AcknowledgePurchaseResponseListener {
	public BillingAcknowledgeListener(BillingManager billingManager) {

	}

	@Override
	public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

	}
}

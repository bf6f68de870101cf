/*
 * Realm row for one store purchase, keyed by its purchase token; the primary key allows only one
 * row per token.
 */
package app.effects.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class PurchaseRecord extends RealmObject {
    @PrimaryKey
    private String purchaseToken;
    /**
     * originalJson and signature keep the store's raw purchase data and its signature as received.
     */
    private String originalJson;
    private String sku;
    private long purchaseTime;
    private String signature;

    public String getToken() {
        return purchaseToken;
    }

    public void setOriginalJson(String originalJson) {
        this.originalJson = originalJson;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}

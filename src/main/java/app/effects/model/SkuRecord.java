/*
 * Realm row caching one store product's details, keyed by SKU id; AppUtils.showGoProDialog reads
 * the first row's price and JSON.
 */
package app.effects.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class SkuRecord extends RealmObject {
    @PrimaryKey
    private String skuID;
    private String type;
    private String price;
    /**
     * This JSON is what rebuilds a SkuDetails for the purchase flow.
     */
    private String originalJson;

    public String getPrice() {
        return price;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setOriginalJson(String originalJson) {
        this.originalJson = originalJson;
    }
}

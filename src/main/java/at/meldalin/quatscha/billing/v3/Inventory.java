package at.meldalin.quatscha.billing.v3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases owned by the user, as returned by IabHelper.queryInventoryAsync. Only purchases
 * whose signature verified against the app's public key are in here.
 */
public class Inventory
{
    private final Map<String, PurchaseInfo> purchaseMap = new HashMap<String, PurchaseInfo>();

    Inventory()
    {
    }

    public PurchaseInfo getPurchase(String sku)
    {
        return purchaseMap.get(sku);
    }

    public List<String> getPurchasedSkus()
    {
        return new ArrayList<String>(purchaseMap.keySet());
    }

    void addPurchase(PurchaseInfo purchase)
    {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}

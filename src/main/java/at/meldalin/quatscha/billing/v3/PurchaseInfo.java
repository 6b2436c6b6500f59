/*
 * Parses one purchase JSON from the billing service into immutable fields, together with the item
 * type it was bought or queried as. Missing keys do not throw: optString, optLong and optInt fall
 * back to an empty string or 0, and only JSON that cannot be parsed raises JSONException.
 */
package at.meldalin.quatscha.billing.v3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as reported by the billing service (the INAPP_PURCHASE_DATA JSON), together with the
 * item type ("inapp" or "subs") it was bought or queried as.
 */
public class PurchaseInfo
{
    private final String itemType;
    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;

    public PurchaseInfo(String itemType, String jsonPurchaseInfo) throws JSONException
    {
        this.itemType = itemType;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        // Reads "token" first, then "purchaseToken", then falls back to an empty string. consume
        // treats an empty token as MISSING_TOKEN.
        token = o.optString("token", o.optString("purchaseToken"));
    }

    public String getItemType()
    {
        return itemType;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public String getSku()
    {
        return sku;
    }

    public long getPurchaseTime()
    {
        return purchaseTime;
    }

    public int getPurchaseState()
    {
        return purchaseState;
    }

    public String getDeveloperPayload()
    {
        return developerPayload;
    }

    public String getToken()
    {
        return token;
    }

    @Override
    public String toString()
    {
        // Only type, sku and order ID are printed. IabHelper's consume message includes this text.
        return "PurchaseInfo(type:" + itemType + "): sku " + sku + ", order " + orderId;
    }
}

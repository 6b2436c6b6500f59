/*
 * Holds one pending purchase and persists it in the app's shared preferences under fixed keys.
 * There is only one slot, so save replaces any earlier record. save and clear write through apply,
 * which commits in the background, while exists and load read the same keys. load fills missing
 * keys with -1 or empty strings instead of failing.
 */
package at.meldalin.quatscha.billing;

import android.content.SharedPreferences;

import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;

public class PendingPurchase
{
    public final int purchaseState;

    public final String productId;

    public final int responseCode;

    public final long purchaseTime;

    public final String orderId;

    public final String purchaseToken;

    public final int giftBillingUserId;


    public PendingPurchase(int purchaseState, String productId, int responseCode, long purchaseTime, String orderId, String purchaseToken, int giftBillingUserId)
    {
        this.purchaseState = purchaseState;

        this.productId = productId;
        this.responseCode = responseCode;
        this.purchaseTime = purchaseTime;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;

        this.giftBillingUserId = giftBillingUserId;
    }


    public void save()
    {
        // Each save writes all seven keys, so no field from an earlier record survives.
        SharedPreferences.Editor preferences = AppConfig.getPreferences().edit();

        preferences.putInt("pitem_purchasestate", this.purchaseState);

        preferences.putString("pitem_productid", this.productId);
        preferences.putInt("pitem_responsecode", this.responseCode);
        preferences.putLong("pitem_ptime", this.purchaseTime);
        preferences.putString("pitem_orderid", this.orderId);
        preferences.putString("pitem_purchasetoken", this.purchaseToken);
        preferences.putInt("pitem_giftbillinguserid", this.giftBillingUserId);

        preferences.apply();
    }


    /**
     * Exceptions are logged and swallowed, so callers cannot tell whether the keys were removed.
     */
    public static void clear()
    {
        try
        {
            SharedPreferences.Editor preferences = AppConfig.getPreferences().edit();

            preferences.remove("pitem_purchasestate");
            preferences.remove("pitem_productid");
            preferences.remove("pitem_responsecode");
            preferences.remove("pitem_ptime");
            preferences.remove("pitem_orderid");
            preferences.remove("pitem_purchasetoken");
            preferences.remove("pitem_giftbillinguserid");

            preferences.apply();
        }
        catch (Exception e)
        {
            AppLog.error("pi deleteme", e);
        }
    }


    /**
     * Any single key checked here is enough, so a partly written or partly cleared record still
     * counts as present.
     */
    public static boolean exists()
    {
        SharedPreferences preferences = AppConfig.getPreferences();

        return preferences.contains("pitem_purchasestate")
                || preferences.contains("pitem_productid")
                    || preferences.contains("pitem_responsecode")
                        || preferences.contains("pitem_ptime")
                            || preferences.contains("pitem_orderid")
                                || preferences.contains("pitem_purchasetoken");
    }


    /**
     * Reads without checking exists. With nothing stored it returns -1 for the ints and the time
     * and empty strings for the texts, so exists is how a stored record is told apart from an
     * empty one.
     */
    public static PendingPurchase load()
    {
        SharedPreferences preferences = AppConfig.getPreferences();

        int purchaseState = preferences.getInt("pitem_purchasestate", -1);

        String productId = preferences.getString("pitem_productid", "");
        int responseCode = preferences.getInt("pitem_responsecode", -1);

        long purchaseTime = preferences.getLong("pitem_ptime", -1L);

        String orderId = preferences.getString("pitem_orderid", "");
        String purchaseToken = preferences.getString("pitem_purchasetoken", "");

        int giftBillingUserId = preferences.getInt("pitem_giftbillinguserid", -1);

        return new PendingPurchase(purchaseState, productId, responseCode, purchaseTime, orderId, purchaseToken, giftBillingUserId);
    }
}

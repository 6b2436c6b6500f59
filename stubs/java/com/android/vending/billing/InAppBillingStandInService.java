// Stand-in for Google Play's in-app billing service (the service behind
// com.android.vending.billing.IInAppBillingService). It answers UNPAID: billing is supported, nothing
// is owned, no purchase can be started (getBuyIntent answers BILLING_UNAVAILABLE) and nothing can be
// consumed (ITEM_NOT_OWNED). It has no switch to change that; a test that needs a paid state binds
// its own IInAppBillingService.Stub in its own test code.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingStandInService extends Service {

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private final IInAppBillingService.Stub binder = new Unpaid();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The unpaid answers, also usable without a Service (e.g. handed to a bind shadow by a test). */
    public static class Unpaid extends IInAppBillingService.Stub {

        private static boolean knownType(String type) {
            return "inapp".equals(type) || "subs".equals(type);
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && knownType(type) ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle b = new Bundle();
            if (skusBundle == null || !skusBundle.containsKey("ITEM_ID_LIST")) {
                b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
                return b;
            }
            // No product catalogue behind this stand-in: no details for any SKU.
            b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", knownType(type) ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return b;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
        }

        @Override
        public int stub(int apiVersion, String packageName, String type) {
            return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            return b;
        }
    }
}

/*
 * Recovers and reports in-app purchases and SMS payments to the server through one shared
 * singleton. trySendOpenPurchases either resends a stored PendingPurchase or sets up an IabHelper.
 * After setup, purchasesListener reads the inventory: it consumes the first one-time purchase
 * through consumeListener and sends each subscription straight on. Every path that reaches the
 * server builds a BillingPurchaseRequest with this manager as listener, and onResponse ends the
 * run. The purchaseInProgress flag, shared by all these callbacks, makes trySendOpenPurchases
 * return early while a run is active. onSmsReceived sends a SetProfileDataRequest, whose success
 * codes refresh account data and show a toast.
 */
package at.meldalin.quatscha.common;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.billing.BillingConstants;
import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.billing.PendingPurchase;
import at.meldalin.quatscha.billing.v3.IabHelper;
import at.meldalin.quatscha.billing.v3.Inventory;
import at.meldalin.quatscha.billing.v3.PurchaseInfo;
import at.meldalin.quatscha.billing.v3.SetupResult;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.requests.BillingPurchaseRequest;
import at.meldalin.quatscha.requests.SetProfileDataRequest;

public class BillingManager implements ResponseListener {

    /**
     * Created lazily by getInstance on first call; the class has only a private constructor, so
     * all callers share this one object.
     */
    private static BillingManager _instance;
    public boolean billingReady = false;
    public boolean billingRequested = false;

    private BillingManager() {

    }

    public static BillingManager getInstance() {
        if (_instance == null) {
            _instance = new BillingManager();
        }
        return _instance;
    }

    /**
     * Only drops the reference; the next getInstance builds a fresh manager with
     * purchaseInProgress false and no helper, while the old object keeps whatever helper it held.
     */
    public static void resetInstance() {
        _instance = null;
    }

    /**
     * Set true when a server request or store setup starts, and cleared on failed inventory
     * queries, failed consumes and every BillingPurchaseRequest reply.
     */
    private boolean purchaseInProgress = false;
    /**
     * Built anew for each store run in trySendOpenPurchases and set back to null only by
     * disposeHelper.
     */
    private IabHelper iabHelper;
    /**
     * Runs after the store finishes consuming a one-time purchase; a success is forwarded to the
     * server, and a failure ends the run.
     */
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(PurchaseInfo iapurchase, SetupResult iaresult) {
            if (iaresult.isSuccess()) {
                AppLog.info("consume success ");
                QuatschaApp.trackEvent("billing", "marketConsumeOK_billingsvc", "", 0);

                int userId = -1;
                try {
                    
                    AppLog.info("payload " + iapurchase.getDeveloperPayload());
                    // The developer payload is read as a user id; a missing or non-numeric payload
                    // throws, the catch below swallows it, and userId stays -1 (payload "42" gives
                    // 42, payload null gives -1).
                    userId = Integer.parseInt(iapurchase.getDeveloperPayload());
                    AppLog.info("got payload giftbillinguserid " + userId);
                } catch (Exception ex) {
                    
                }
                
                // The store's response code goes into the PendingPurchase, and the server's reply
                // is delivered to onResponse because this manager is passed as listener.
                QuatschaApp.getNetworkManager().sendRequest(new BillingPurchaseRequest(-1, new PendingPurchase(iapurchase.getPurchaseState(), iapurchase.getSku(),
                        iaresult.getResponse(), iapurchase.getPurchaseTime(), iapurchase.getOrderId(),
                        iapurchase.getToken(), userId), QuatschaApp.getAppContext().getPackageName(), BillingManager.this,
                        1234));
                // Kept true until onResponse receives the server's reply.
                purchaseInProgress = true;
            } else {
                purchaseInProgress = false;
                AppLog.info("consume error " + iaresult.getResponse());
                QuatschaApp.trackEvent("billing", "marketConsumeError_billingsvc", "", 0);
            }
            // The helper is released in both branches, before the server answers, so the later
            // disposeHelper in onResponse finds null.
            disposeHelper();
        }
    };

    public void trySendOpenPurchases(Context context) {
        AppLog.info("trySendOpenPurchases");
        // A second call during an active run does nothing at all.
        if (!purchaseInProgress) {
            // A locally stored pending purchase takes priority: it is resent as loaded, and the
            // store is not queried in this call.
            if (PendingPurchase.exists()) {

                QuatschaApp.trackEvent("billing", "oldPurchaseItemDataExists_svc", "", 0);
                PendingPurchase pendingPurchase = PendingPurchase.load();
                QuatschaApp.getNetworkManager().sendRequest(new BillingPurchaseRequest(-1, pendingPurchase,
                        QuatschaApp.getAppContext().getPackageName(), BillingManager.this,
                        1234));
                purchaseInProgress = true;
                
            } else {
                String licenceKey = AppConfig.getPreferences().getString("", "");
                // Releases any helper left from an earlier run before replacing the reference.
                if (iabHelper != null) {
                    disposeHelper();
                }
                iabHelper = new IabHelper(context, licenceKey);
                // Store debug logging is on exactly when AppConfig.isInitialized is true.
                iabHelper.enableDebugLogging(AppConfig.isInitialized);
                // Set before the asynchronous setup starts, so a call that arrives while setup is
                // running returns at the check above.
                purchaseInProgress = true;

                iabHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
                    @Override
                    public void onSetupFinished(SetupResult result) {

                        try {
                                // On setup failure two tracking events are sent and the helper is
                                // released; on success the inventory query continues in
                                // purchasesListener.
                                if (!result.isSuccess()) {
                                    AppLog.info("IN APP BILLING IS NOT SUPPORTED");
                                    QuatschaApp.trackEvent("billingsvc", "", "", 0);
                                    try {
                                        QuatschaApp.trackEvent("billingsvc",
                                                "" + result.getResponse() + " " + result.getMessage(), "", 0);
                                    } catch (Exception ex) {
                                        AppLog.error("", ex);
                                    }
                                    disposeHelper();
                                } else {
                                    iabHelper.queryInventoryAsync(purchasesListener);
                                }
                            
                        } catch (Exception ex) {
                            AppLog.error("oniabsetup", ex);
                        }
                    }
                });
            }
        }
    }

    /**
     * Handles the inventory result: only the first one-time purchase found is consumed, while each
     * subscription is reported directly.
     */
    IabHelper.QueryInventoryFinishedListener purchasesListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(SetupResult result, Inventory inventory) {
            if (!result.isFailure()) {
                AppLog.info("Try to consume open purchases");
                boolean consumed = false;
                // Blank product ids and ids with no purchase record are skipped.
                for (String productId : inventory.getPurchasedSkus()) {
                    if (TextUtils.isEmpty(productId)) {
                        continue;
                    }
                    AppLog.info("check productid " + productId);
                    PurchaseInfo pinfo = inventory.getPurchase(productId);
                    if (pinfo == null) {
                        continue;
                    }
                    AppLog.info("got purchase " + pinfo.getItemType());
                    if (pinfo.getItemType().equals("inapp")) {
                        AppLog.info("consume " + productId);
                        try {
                            // Marked before consumeAsync, so the helper survives for
                            // consumeListener; if another async operation is running, the method
                            // returns and leaves both the flag and the helper as they are.
                            consumed = true;
                            iabHelper.consumeAsync(pinfo, consumeListener);
                            break;
                        } catch (IabHelper.IabAsyncInProgressException ex) {
                            AppLog.error("bsasync", ex);
                            return;
                        }

                    } else  if (pinfo.getItemType().equals("subs")) {
                        // Subscriptions are not consumed; each one is sent with user id -1 and the
                        // loop goes on, so two subscriptions produce two requests.
                        AppLog.info("send subscr " + productId);
                        QuatschaApp.getNetworkManager().sendRequest(new BillingPurchaseRequest(-1, new PendingPurchase(pinfo.getPurchaseState(), pinfo.getSku(),
                                result.getResponse(), pinfo.getPurchaseTime(), pinfo.getOrderId(),
                                pinfo.getToken(), -1), QuatschaApp.getAppContext().getPackageName(), BillingManager.this,
                                1234));
                        purchaseInProgress = true;
                    }
                }
                // When nothing was consumed the run ends here, even if subscription requests were
                // sent above; their replies still arrive at onResponse.
                if (!consumed) {
                    
                    purchaseInProgress = false;
                    disposeHelper();
                }
            } else {
                
                // A failed query ends the run without sending anything.
                purchaseInProgress = false;
                disposeHelper();
            }
        }
    };

    @Override
    public void onResponse(ResponseEvent responseEvent) {
        // Every BillingPurchaseRequest reply, error or not, clears the flag and releases the
        // helper, so a later trySendOpenPurchases can start again.
        if (responseEvent.getRequest() instanceof BillingPurchaseRequest) {
            purchaseInProgress = false;
            disposeHelper();
            AppLog.info("Billing response: " + responseEvent.getResponseCode());
            if (responseEvent.getData() instanceof PendingPurchase) {
                
                if (responseEvent.getData() != null && !responseEvent.isError()) {
                    PendingPurchase remotePurchase = (PendingPurchase) responseEvent.getData();
                    // The server's integer state is compared with enum ordinals, so the order of
                    // BillingConstants.PurchaseState must match the server's numbering; only
                    // PURCHASED triggers an account update, and the canceled and refunded branches
                    // take no action.
                    if (remotePurchase.purchaseState == BillingConstants.PurchaseState.PURCHASED.ordinal()) {
                        try {
                            BillingInfo.postUpdate();
                        } catch (Exception ex) {
                            AppLog.error("", ex);
                        }

                    } else if (remotePurchase.purchaseState == BillingConstants.PurchaseState.CANCELED.ordinal()) {


                    } else if (remotePurchase.purchaseState == BillingConstants.PurchaseState.REFUNDED.ordinal()) {


                    }


                }
            } 
        }
        else if(responseEvent.getRequest() instanceof SetProfileDataRequest){
            AppLog.info("Neoline PSMS: ChooseBillingResponse received. response code="+responseEvent.getResponseCode());
            // Codes 100 and 141 are handled alike, refreshing billing info and then showing a
            // success toast; any other code is only logged.
            switch (responseEvent.getResponseCode()) {
                case 141:
                case 100:
                    try {
                        BillingInfo.postUpdate();
                        AppLog.info("Neoline PSMS: GetMyAccountInfoRequest sent. GetMyAccountInfoRequest-Result: ");
                    }
                    catch(Exception e){
                        AppLog.error("",e);
                    }
                    // A failure to show the toast is swallowed, so it cannot break response
                    // handling.
                    try {
                        Toast.makeText(QuatschaApp.getAppContext(), R.string.billing_success, Toast.LENGTH_LONG).show();
                    }catch(Exception e){

                    }

                    break;
            }



        }
        
    }
    
    /**
     * Acts only when the stored payment-open flag is true, and clears that flag before sending, so
     * a second SMS does not send again; missing preferences fall back to 0, an empty string and 5,
     * and the reply comes back through the SetProfileDataRequest branch of onResponse.
     */
    public void onSmsReceived(String msg){
        AppLog.info("Received SMS: "+msg+", PaymentOpen: "+ AppConfig.getPreferences().getBoolean("neoline_paymentopen", false));
        if(AppConfig.getPreferences().getBoolean("neoline_paymentopen", false)){
            AppConfig.saveBoolean("neoline_paymentopen", false);
            QuatschaApp.getNetworkManager().sendRequest(new SetProfileDataRequest(AppConfig.getPreferences().getInt("neoline_lastindex", 0), AppConfig.getPreferences().getString("neoline_lastbillingtext", ""), AppConfig.getPreferences().getInt("neoline_lastmethod", 5), msg, -1, this, null));
        }
    }

    /**
     * Errors from dispose are logged, and the reference is nulled in every case, so repeated calls
     * have no further effect.
     */
    private void disposeHelper() {
        try {
            if (iabHelper != null) {
                iabHelper.dispose();
            }
        } catch (Exception ex) {
            AppLog.error("", ex);
        }
        iabHelper = null;
    }

}

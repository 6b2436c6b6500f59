/*
 * Wraps Google Play's in-app billing service so the app can buy, list and consume items, passing
 * on only purchases whose signature checks out. startSetup must succeed first: it binds the
 * service, checks in-app support, records whether subscriptions are supported and sets setupDone.
 * After that, launchPurchaseFlow and handleActivityResult form one purchase, and
 * queryInventoryAsync and consumeAsync each run the service calls on a worker thread and post the
 * listener to the main thread. The asyncLock flags let only one of these operations run at a time.
 * dispose, either directly or deferred through disposeWhenFinished, unbinds the service and ends
 * all further use.
 */
package at.meldalin.quatscha.billing.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (API version 3) against Google Play's billing service, reached through the
 * IInAppBillingService interface. startSetup binds the service and checks billing support; then
 * the purchase flow, the inventory query and consuming can run. Only one asynchronous operation
 * runs at a time; starting a second one throws IabAsyncInProgressException.
 *
 * Every purchase the service hands back is checked against the app's base64-encoded RSA public key
 * (SHA1withRSA over the purchase JSON). A purchase that does not verify, or any purchase while the
 * key is empty, is never passed on as a success.
 */
public class IabHelper
{
    /**
     * Response codes as the billing service returns them in RESPONSE_CODE. They are non-negative,
     * and getResponseDesc uses each one as an index into its service message table.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * The helper's own failure codes, all at or below -1001, so they never collide with service
     * codes. getResponseDesc maps code c to index -1000 - c, for example -1003 to index 3.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Item type strings sent to the service. They are also stored in each PurchaseInfo, where
     * consume accepts only ITEM_TYPE_INAPP.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Bundle and Intent keys that the v3 service uses for its requests and replies.
     */
    private static final int API_VERSION = 3;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private static final String TAG = "IabHelper";

    public interface OnSetupFinishedListener
    {
        void onSetupFinished(SetupResult result);
    }

    public interface OnPurchaseFinishedListener
    {
        void onPurchaseFinished(SetupResult result, PurchaseInfo info);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(SetupResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(PurchaseInfo purchase, SetupResult result);
    }

    /**
     * Thrown by flagStartAsync when an asynchronous operation is started while another one has not
     * yet called flagEndAsync.
     */
    public static class IabAsyncInProgressException extends Exception
    {
        private static final long serialVersionUID = 7391582370958244532L;

        public IabAsyncInProgressException(String message)
        {
            super(message);
        }
    }

    /**
     * Holds the application context, not the caller's. dispose sets it to null, after which
     * checkNotDisposed rejects every public call except handleActivityResult with a different
     * request code.
     */
    private Context context;
    private final String packageName;
    private final String signatureBase64;
    private boolean debugLog = false;

    /**
     * setupDone is set only once both isBillingSupported checks have run. disposeAfterAsync asks
     * flagEndAsync to dispose once the running operation ends.
     */
    private boolean setupDone = false;
    private boolean disposed = false;
    private boolean disposeAfterAsync = false;
    private boolean subscriptionsSupported = false;

    /**
     * asyncLock guards asyncInProgress, asyncOperation and disposeAfterAsync, because these are
     * changed from worker threads as well as the main thread.
     */
    private final Object asyncLock = new Object();
    private boolean asyncInProgress = false;
    private String asyncOperation = "";

    private IInAppBillingService service;
    private ServiceConnection serviceConn;
    private boolean bound = false;

    /**
     * State of the purchase in flight. launchPurchaseFlow sets it, and handleActivityResult uses
     * it to match the returned request code and to type the resulting PurchaseInfo.
     */
    private int purchaseRequestCode;
    private String purchasingItemType;
    private OnPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey)
    {
        // Both the package name and the public key are fixed at construction. Every service call
        // passes packageName.
        context = ctx.getApplicationContext();
        packageName = context.getPackageName();
        signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable)
    {
        debugLog = enable;
    }

    /**
     * Binds the billing service. The listener gets OK once in-app billing v3 is supported, the
     * service's response code when it is not, or BILLING_UNAVAILABLE when no billing service exists
     * on the device. Subscription support is checked on the way.
     */
    public void startSetup(final OnSetupFinishedListener listener)
    {
        // The disposed check comes first, so a disposed helper reports that state rather than
        // "already set up".
        checkNotDisposed();
        if (setupDone)
            throw new IllegalStateException("IAB helper is already set up.");

        serviceConn = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                logDebug("Billing service disconnected.");
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                // A connection that arrives after dispose is ignored, so no listener fires for a
                // helper that has been thrown away.
                if (disposed)
                    return;
                logDebug("Billing service connected.");
                service = IInAppBillingService.Stub.asInterface(binder);
                try
                {
                    // In-app support is required. Any non-OK response ends setup with that
                    // response, and setupDone stays false.
                    int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK)
                    {
                        subscriptionsSupported = false;
                        if (listener != null)
                            listener.onSetupFinished(new SetupResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional. A failure here only clears
                    // subscriptionsSupported and still leads to a successful setup.
                    response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
                    subscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;
                    logDebug("Subscriptions " + (subscriptionsSupported ? "" : "NOT ") + "available.");
                    setupDone = true;
                }
                catch (RemoteException e)
                {
                    // A RemoteException from either check reports IABHELPER_REMOTE_EXCEPTION and
                    // leaves setupDone false.
                    if (listener != null)
                        listener.onSetupFinished(new SetupResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                // Runs only when the try block finished without returning, meaning in-app billing
                // is supported.
                if (listener != null)
                    listener.onSetupFinished(new SetupResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        // The intent is limited to the Play Store package. Binding is only tried when the package
        // manager resolves at least one service for it.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (intentServices != null && !intentServices.isEmpty())
            bound = context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);

        // When no service resolves or bindService returns false, the listener gets
        // BILLING_UNAVAILABLE at once. Otherwise it is called later from onServiceConnected.
        if (!bound && listener != null)
            listener.onSetupFinished(new SetupResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }

    public boolean subscriptionsSupported()
    {
        checkNotDisposed();
        return subscriptionsSupported;
    }

    /**
     * Unbinds the service. The helper cannot be used afterwards. Throws while an asynchronous
     * operation runs; use disposeWhenFinished then.
     */
    public void dispose()
    {
        // Disposing during an operation would pull the service out from under a worker thread or a
        // pending purchase, so this throws instead.
        synchronized (asyncLock)
        {
            if (asyncInProgress)
                throw new IllegalStateException("Can't dispose because an async operation (" + asyncOperation + ") is in progress.");
        }
        logDebug("Disposing.");
        setupDone = false;
        // Unbinding only when bind succeeded avoids unbindService on a connection that was never
        // registered.
        if (serviceConn != null && bound && context != null)
            context.unbindService(serviceConn);
        bound = false;
        disposed = true;
        context = null;
        serviceConn = null;
        service = null;
        purchaseListener = null;
    }

    public void disposeWhenFinished()
    {
        synchronized (asyncLock)
        {
            // The dispose is deferred. flagEndAsync sees disposeAfterAsync and calls dispose once
            // the running operation finishes.
            if (asyncInProgress)
            {
                disposeAfterAsync = true;
                return;
            }
        }
        dispose();
    }

    /**
     * Starts the Play purchase screen for sku with act.startIntentSenderForResult; the result comes
     * back through handleActivityResult with the same requestCode. extraData is handed back as the
     * purchase's developer payload. The version-3 service has no call to replace older
     * subscriptions, so oldSkus is not used.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
            OnPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException
    {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // The async flag is taken before any checks. Every early exit below therefore calls
        // flagEndAsync, or later operations would throw IabAsyncInProgressException.
        flagStartAsync("launchPurchaseFlow");

        // A subscription purchase is refused locally when setup found subscriptions unsupported,
        // without calling the service.
        if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported)
        {
            flagEndAsync();
            if (listener != null)
                listener.onPurchaseFinished(new SetupResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }

        try
        {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            // The service returns a Bundle with a response code and, on success, a PendingIntent
            // for the Play purchase screen.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, packageName, sku, itemType, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                flagEndAsync();
                if (listener != null)
                    listener.onPurchaseFinished(new SetupResult(response, "Unable to buy item"), null);
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // These fields must be set before the purchase screen starts. The async flag stays set
            // until handleActivityResult releases it.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            purchasingItemType = itemType;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        }
        catch (IntentSender.SendIntentException e)
        {
            // If the purchase screen cannot be started, the async flag is released and the
            // listener gets SEND_INTENT_FAILED.
            flagEndAsync();
            if (listener != null)
                listener.onPurchaseFinished(new SetupResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
        catch (RemoteException e)
        {
            flagEndAsync();
            if (listener != null)
                listener.onPurchaseFinished(new SetupResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns false for any other request code. Otherwise the purchase listener gets the result: a
     * success only when the purchase data is present and its signature verifies.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results for other request codes are left to the caller, with no state change.
        if (requestCode != purchaseRequestCode)
            return false;

        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // Releases the async flag taken by launchPurchaseFlow, whatever the outcome below.
        flagEndAsync();

        // The listener is taken and cleared first, so a repeated result for the same request code
        // reaches no listener.
        OnPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;

        if (data == null)
        {
            notifyPurchase(listener, new SetupResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }

        int responseCode = getResponseCodeFromBundle(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Success needs both the activity result and the bundle's response code to be OK. A
        // missing RESPONSE_CODE counts as OK in getResponseCodeFromBundle.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK)
        {
            if (purchaseData == null || dataSignature == null)
            {
                notifyPurchase(listener, new SetupResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }

            PurchaseInfo purchase;
            try
            {
                purchase = new PurchaseInfo(purchasingItemType, purchaseData);
            }
            catch (JSONException e)
            {
                notifyPurchase(listener, new SetupResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }

            // A purchase that fails verification is still handed to the listener, but only with
            // VERIFICATION_FAILED, never with OK.
            if (!verifyPurchase(signatureBase64, purchaseData, dataSignature))
            {
                notifyPurchase(listener, new SetupResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            notifyPurchase(listener, new SetupResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
        else if (resultCode == Activity.RESULT_OK)
        {
            // The activity returned OK but the service reported an error, so the service's code is
            // passed on.
            notifyPurchase(listener, new SetupResult(responseCode, "Problem purchasing item."), null);
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            notifyPurchase(listener, new SetupResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
        else
        {
            notifyPurchase(listener, new SetupResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Queries the owned in-app items and, where supported, subscriptions on a background thread.
     * The listener runs on the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
    {
        // The handler is bound to the main looper, so the listener runs on the main thread even
        // though the query runs on a worker thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Inventory inventory = new Inventory();
                SetupResult result;
                try
                {
                    // Subscriptions are queried only when the in-app query returned OK and setup
                    // found them supported. The first non-OK code becomes the result.
                    int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK && subscriptionsSupported)
                        response = queryPurchases(inventory, ITEM_TYPE_SUBS);

                    if (response == BILLING_RESPONSE_RESULT_OK)
                        result = new SetupResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                    else
                        result = new SetupResult(response, "Error refreshing inventory (querying owned items).");
                }
                catch (RemoteException e)
                {
                    result = new SetupResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                }
                catch (JSONException e)
                {
                    result = new SetupResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                // Released before the listener is posted. If disposeWhenFinished was called
                // meanwhile, dispose runs here on the worker thread, and the disposed check below
                // then drops the listener call.
                flagEndAsync();

                final SetupResult finalResult = result;
                // The inventory is only passed on success. For example, one unverifiable purchase
                // makes queryPurchases return VERIFICATION_FAILED, and the listener then gets a
                // null inventory.
                final Inventory finalInventory = result.isSuccess() ? inventory : null;
                if (!disposed && listener != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onQueryInventoryFinished(finalResult, finalInventory);
                        }
                    });
                }
            }
        }, "iab-query").start();
    }

    /**
     * Consumes an owned "inapp" purchase on a background thread, so it can be bought again. The
     * listener runs on the main thread.
     */
    public void consumeAsync(final PurchaseInfo purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException
    {
        final Handler handler = new Handler(Looper.getMainLooper());
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The blocking service call runs on this worker thread. The flag is released
                // afterwards and before the result is posted.
                final SetupResult result = consume(purchase);
                flagEndAsync();
                if (!disposed && listener != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onConsumeFinished(purchase, result);
                        }
                    });
                }
            }
        }, "iab-consume").start();
    }

    private SetupResult consume(PurchaseInfo purchase)
    {
        // Only items of type "inapp" can be consumed. A "subs" purchase returns
        // INVALID_CONSUMPTION without calling the service.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType()))
            return new SetupResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");

        String token = purchase.getToken();
        // The token comes from PurchaseInfo, which falls back to an empty string. An empty token
        // returns MISSING_TOKEN without a service call.
        if (TextUtils.isEmpty(token))
            return new SetupResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());

        try
        {
            logDebug("Consuming sku: " + purchase.getSku());
            // This is a blocking IPC call, which is why consumeAsync runs it on a worker thread.
            int response = service.consumePurchase(API_VERSION, packageName, token);
            if (response == BILLING_RESPONSE_RESULT_OK)
                return new SetupResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
            return new SetupResult(response, "Error consuming sku " + purchase.getSku());
        }
        catch (RemoteException e)
        {
            return new SetupResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    /**
     * Adds every verified purchase of itemType to inventory, following continuation tokens.
     * Returns the service's error code, or VERIFICATION_FAILED when any purchase failed to verify.
     */
    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException
    {
        boolean verificationFailed = false;
        String continueToken = null;

        // The service returns owned items in pages. Each page's continuation token is passed into
        // the next getPurchases call until the token is null or empty.
        do
        {
            Bundle ownedItems = service.getPurchases(API_VERSION, packageName, itemType, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            // A non-OK page ends the query at once. Purchases from earlier pages stay in the
            // inventory.
            if (response != BILLING_RESPONSE_RESULT_OK)
                return response;

            // All three lists must be present. Otherwise the page cannot be paired up and the
            // result is BAD_RESPONSE.
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST))
                return IABHELPER_BAD_RESPONSE;

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

            for (int i = 0; i < purchaseDataList.size(); i++)
            {
                String purchaseData = purchaseDataList.get(i);
                // Data and signatures are paired by index. When the signature list is shorter, the
                // missing entry becomes null and that purchase fails verification.
                String signature = i < signatureList.size() ? signatureList.get(i) : null;
                if (verifyPurchase(signatureBase64, purchaseData, signature))
                {
                    inventory.addPurchase(new PurchaseInfo(itemType, purchaseData));
                }
                else
                {
                    logDebug("Purchase signature verification FAILED.");
                    // A failed purchase is skipped and scanning continues, so one bad entry does
                    // not hide the remaining verified purchases.
                    verificationFailed = true;
                }
            }

            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        }
        while (!TextUtils.isEmpty(continueToken));

        // Failures of verification are reported only after all pages have been read, and then
        // override an otherwise OK result.
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * SHA1withRSA check of signedData against the base64 X.509 public key. Any missing piece or
     * error means not verified.
     */
    private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
    {
        // An empty key, empty data or empty signature each return false before any cryptographic
        // work.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature))
            return false;
        try
        {
            // The key is the base64 encoding of an X.509 SubjectPublicKeyInfo. The signature is
            // base64 over the UTF-8 bytes of the purchase JSON.
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e)
        {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    private void notifyPurchase(OnPurchaseFinishedListener listener, SetupResult result, PurchaseInfo purchase)
    {
        // Every purchase outcome goes through here, so a null listener is simply skipped.
        if (listener != null)
            listener.onPurchaseFinished(result, purchase);
    }

    private static int getResponseCodeFromBundle(Bundle b)
    {
        // A missing bundle or a missing RESPONSE_CODE both return OK. The code may arrive as an
        // Integer or a Long, and any other type throws.
        Object o = b != null ? b.get(RESPONSE_CODE) : null;
        if (o == null)
            return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer)
            return ((Integer) o).intValue();
        if (o instanceof Long)
            return (int) ((Long) o).longValue();
        throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
    }

    /**
     * Turns a response code into the "code:text" string that SetupResult appends to its message.
     */
    static String getResponseDesc(int code)
    {
        String[] serviceMsgs = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] helperMsgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
                + "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");

        // Helper codes are indexed by distance from -1000. For example, -1003 gives index 3, which
        // is "-1003:Purchase signature verification failed", and -1011 falls outside the table and
        // becomes "-1011:Unknown IAB Helper Error".
        if (code <= -1000)
        {
            int index = -1000 - code;
            if (index >= 0 && index < helperMsgs.length)
                return helperMsgs[index];
            return code + ":Unknown IAB Helper Error";
        }
        // Service codes index the table directly. For example, 7 gives "7:Item Already Owned",
        // while 9 or -5 give "9:Unknown" or "-5:Unknown".
        if (code < 0 || code >= serviceMsgs.length)
            return code + ":Unknown";
        return serviceMsgs[code];
    }

    private void checkSetupDone(String operation)
    {
        if (!setupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    private void checkNotDisposed()
    {
        if (disposed)
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException
    {
        synchronized (asyncLock)
        {
            // Check and set happen under one lock, so two threads cannot both start an operation.
            if (asyncInProgress)
                throw new IabAsyncInProgressException("Can't start async operation (" + operation
                        + ") because another async operation (" + asyncOperation + ") is in progress.");
            asyncOperation = operation;
            asyncInProgress = true;
            logDebug("Starting async operation: " + operation);
        }
    }

    private void flagEndAsync()
    {
        // disposeAfterAsync is read under the lock, but dispose is called after the lock is
        // released. Because asyncInProgress is already false, dispose's own check passes.
        boolean disposeNow;
        synchronized (asyncLock)
        {
            logDebug("Ending async operation: " + asyncOperation);
            asyncOperation = "";
            asyncInProgress = false;
            disposeNow = disposeAfterAsync;
        }
        // The disposed check keeps a second dispose from running after the helper was already
        // disposed.
        if (disposeNow && !disposed)
            dispose();
    }

    private void logDebug(String msg)
    {
        if (debugLog)
            Log.d(TAG, msg);
    }
}

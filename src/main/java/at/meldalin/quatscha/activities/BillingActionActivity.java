/*
 * Lets the user pay for a billing object passed in the launching intent, either for themselves or,
 * when a positive user id is passed, as a gift for that user. onCreate checks the session and the
 * intent, builds the option list and, for the in-app type, sets up IabHelper, queries the
 * inventory and consumes or reports leftover purchases. performBillingAction branches by billing
 * type into the store purchase flow, an SMS payment, or a choose-billing request whose server
 * response codes lead to a web page, an SMS composer, a Wi-Fi prompt or a URL request. Results
 * from the store, the server and SessionManager callbacks end in an alert or toast and a return to
 * HomeActivity, with selectedOptionIndex, progressDialog, pendingChooseRequest and the one-shot
 * chooseBillingSent flag shared throughout.
 */
package at.meldalin.quatscha.activities;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.billing.BillingConstants;
import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.billing.BillingObject;
import at.meldalin.quatscha.billing.BillingOption;
import at.meldalin.quatscha.billing.PendingPurchase;
import at.meldalin.quatscha.billing.neoline.NeolineOptionRecorder;
import at.meldalin.quatscha.billing.v3.IabHelper;
import at.meldalin.quatscha.billing.v3.Inventory;
import at.meldalin.quatscha.billing.v3.PurchaseInfo;
import at.meldalin.quatscha.billing.v3.SetupResult;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.BillingInfoCache;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.dialogs.CancelBillingDialog;
import at.meldalin.quatscha.dialogs.YesNoDialogFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.BillingPurchaseRequest;
import at.meldalin.quatscha.requests.BillingRequest;
import at.meldalin.quatscha.requests.ResultCodeRequest;
import at.meldalin.quatscha.requests.SetProfileDataRequest;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.BillingOptionView;
import at.meldalin.quatscha.views.InAppNotificationView;

public class BillingActionActivity extends BaseActivity implements SessionManager.MessageListener, SessionManager.BillingListener
{
   /**
    * Read from the intent extra "a.c.billingtype", or from saved state under the same key.
    * onCreate leaves when it is null, so later methods index its options without a null check.
    */
   private BillingObject billingObject;
   private LinearLayout optionsContainer;
   /**
    * Created only for type-one billing objects and set to null when setup fails; the purchase flow
    * and the inventory callback check for null before using it.
    */
   private IabHelper iabHelper;
   private ProgressBar progressBar;
   private WebView webView;
   /**
    * Holds only the dialog from the latest showProgress call, which is the one dismissProgress
    * closes.
    */
   private ProgressDialog progressDialog;
   /**
    * Position of the selected view in optionsContainer, set by populateOptions and the option
    * listener; it indexes billingObject.options and is sent with every purchase report.
    */
   private int selectedOptionIndex;
   /**
    * Stays true until store setup reports no subscription support; populateOptions then leaves
    * subscription options out.
    */
   private boolean subscriptionSupported = true;
   /**
    * The last choose-billing request, kept so onMessage can send it again after a URL request;
    * cleared on errors, on push results, on destroy and on most server responses.
    */
   private SetProfileDataRequest pendingChooseRequest;
   private boolean chooseBillingSent = false;
   /**
    * 0 when the intent has no user id; a value above 0 marks a gift, picks the recipient's cached
    * billing info and becomes the purchase payload.
    */
   private int userId;
   private String userName;

   /**
    * Static, so it outlives this activity instance while the SMS app is in front; set when an SMS
    * app is opened and cleared only in goToHome.
    */
   private static boolean neolinePsmsPending = false;

   /**
    * Handles the inventory query started after store setup: each owned "inapp" item is consumed,
    * with the outcome going to consumeFinishedListener, and each "subs" item is reported to the
    * server at once. A saved PendingPurchase is then sent again; the progress dialog is closed
    * here only when none exists, otherwise by the BillingPurchaseRequest response in onResponse.
    */
   IabHelper.QueryInventoryFinishedListener purchaseFinishedListener = new IabHelper.QueryInventoryFinishedListener()
   {
      @Override
      public void onQueryInventoryFinished(SetupResult result, Inventory inventory)
      {
         // Does nothing once a failed setup has set the helper to null.
         if (iabHelper != null)
         {

            if (!result.isFailure())
            {
               //CHECK ALL INAPP PURCHASES AND CONSUME THEM TO UNLOCK THE PRODUCT
               AppLog.info("Try to consume open purchases");
               for (String next : inventory.getPurchasedSkus())
               {
                  if (TextUtils.isEmpty(next))
                     continue;

                  PurchaseInfo purchaseInfo = inventory.getPurchase(next);
                  if (purchaseInfo == null)
                     continue;

                  // Item types other than "inapp" and "subs" are skipped without a report.
                  if (purchaseInfo.getItemType().equals("inapp"))
                  {
                     AppLog.info("consume " + next);
                     try
                     {
                        iabHelper.consumeAsync(purchaseInfo, consumeFinishedListener);
                     }
                     catch (IabHelper.IabAsyncInProgressException e)
                     {
                        e.printStackTrace();
                        showMessageResId(R.string.billing_error);
                     }
                  }
                  else if (purchaseInfo.getItemType().equals("subs"))
                  {
                     AppLog.info("send subscr " + next);
                     // Subscriptions are not consumed, so they are reported directly with the
                     // purchase data and the intent's user id.
                     sendMarketBilling(new PendingPurchase(purchaseInfo.getPurchaseState(), purchaseInfo.getSku(), result.getResponse(), purchaseInfo.getPurchaseTime(), purchaseInfo.getOrderId(), purchaseInfo.getToken(), userId));
                  }
               }
            }
            // Checked even when the query failed, so a record saved earlier is still sent with
            // whatever user id it holds.
            if (PendingPurchase.exists())
            {
               QuatschaApp.trackEvent("billing", "oldPurchaseItemDataExists" , "", 0);
               PendingPurchase pendingPurchase = PendingPurchase.load();
               sendMarketBilling(pendingPurchase);
            }
            else
            {
               dismissProgress();
            }
         }
      }
   };

   /**
    * Shows a cancelable progress dialog; cancelling it, for example with back, goes to
    * HomeActivity and so abandons whatever request is still waiting.
    */
   private void showProgress()
   {
      progressDialog = ProgressDialog.show(BillingActionActivity.this, "", getText(R.string.billing_progress));
      progressDialog.setCancelable(true);

      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            goToHome();
         }
      });
   }

   /**
    * Receives the result of launchPurchaseFlow. Every failure is still reported to the server as
    * state 1 with the selected option's product id, the store response code, the current time and
    * "unknown" order id and token. On success an "inapp" item is consumed first and reported from
    * consumeFinishedListener, while a "subs" item is reported straight away; exceptions are only
    * logged.
    */
   IabHelper.OnPurchaseFinishedListener purchaseSetupListener = new IabHelper.OnPurchaseFinishedListener()
   {
      @Override
      public void onPurchaseFinished(SetupResult result, PurchaseInfo purchaseInfo)
      {
         try
         {
            if (result.isFailure())
            {
               // 1 and -1005: the user cancelled the purchase
               if (result.getResponse() == 1 || result.getResponse() == -1005)
               {
                  AppLog.info("user canceled purchase, dismissed purchase dialog");
                  QuatschaApp.trackEvent("billing", "marketREScancelled" , "", 0);
                  sendMarketBilling(new PendingPurchase(1, billingObject.options[selectedOptionIndex].productId, result.getResponse(), System.currentTimeMillis(), "unknown", "unknown", userId));
                  
                  // The cancel dialog is built on a wrapper context carrying the light AppCompat
                  // overlay theme instead of the activity's own theme.
                  ContextWrapper contextWrapper = new ContextWrapper(BillingActionActivity.this);
                  contextWrapper.setTheme(R.style.ThemeOverlay_AppCompat_Light);

                  CancelBillingDialog dialog = new CancelBillingDialog(contextWrapper);
                  dialog.show();
                  // The button is fetched after show, when the dialog has created its buttons.
                  dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
               }
               // 7: item already owned
               else if (result.getResponse() == 7)
               {
                  QuatschaApp.trackEvent("billing", "marketRESalreadyowned" , "", 0);
                  sendMarketBilling(new PendingPurchase(1, billingObject.options[selectedOptionIndex].productId, result.getResponse(), System.currentTimeMillis(), "unknown", "unknown", userId));
                  showMessageResId(R.string.billing_alreadychoosed);
               }
               else
               {
                  QuatschaApp.trackEvent("billing", "marketRESerror" , "", 0);
                  sendMarketBilling(new PendingPurchase(1, billingObject.options[selectedOptionIndex].productId, result.getResponse(), System.currentTimeMillis(), "unknown", "unknown", userId));
                  showMessageResId(R.string.billing_error);
               }
               AppLog.info("purchase finish error " + result.getResponse());
            }
            else if (purchaseInfo != null)
            {
               if (purchaseInfo.getItemType().equals("inapp"))
               {
                  // The dialog stays up through consumption and the server report, and closes when
                  // onResponse gets the BillingPurchaseRequest answer.
                  showProgress();
                  AppLog.info("start consume");
                  iabHelper.consumeAsync(purchaseInfo, consumeFinishedListener);
               }
               else if (purchaseInfo.getItemType().equals("subs"))
               {
                  sendMarketBilling(new PendingPurchase(purchaseInfo.getPurchaseState(), purchaseInfo.getSku(), result.getResponse(), purchaseInfo.getPurchaseTime(), purchaseInfo.getOrderId(), purchaseInfo.getToken(), userId));
               }
            }
         }
         catch (Exception e) {AppLog.error("mConsumeFinishedListener", e);}
      }
   };

   /**
    * Reports each consumption to the server. The payload was set to the user id as text in
    * launchPurchaseFlow, so an own purchase parses to 0 and a gift to the recipient's id, while a
    * missing or non-numeric payload leaves -1. A successful consume sends the store's purchase
    * state; a failed one sends state 14 with the store response code.
    */
   IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
   {
      @Override
      public void onConsumeFinished(PurchaseInfo purchaseInfo, SetupResult result)
      {
         int giftBillingUserId = -1;
         try {
            AppLog.info("payload " + purchaseInfo.getDeveloperPayload());
            giftBillingUserId = Integer.parseInt(purchaseInfo.getDeveloperPayload());
            AppLog.info("got payload giftbillinguserid " + giftBillingUserId);
         } catch (Exception ee) {}

         try
         {
            if (result.isSuccess())
            {
               QuatschaApp.trackEvent("billing", "marketConsumeOK", "", 0);
               sendMarketBilling(new PendingPurchase(purchaseInfo.getPurchaseState(), purchaseInfo.getSku(), result.getResponse(), purchaseInfo.getPurchaseTime(), purchaseInfo.getOrderId(), purchaseInfo.getToken(), giftBillingUserId));
            }
            else
            {
               QuatschaApp.trackEvent("billing", "marketConsumeError", "", 0);
               sendMarketBilling(new PendingPurchase(14, purchaseInfo.getSku(), result.getResponse(), purchaseInfo.getPurchaseTime(), purchaseInfo.getOrderId(), purchaseInfo.getToken(), giftBillingUserId));
               AppLog.info("consume error " + result.getResponse());
            }
         }
         catch (Exception e) {AppLog.error("mConsumeFinishedListener", e);}
      }
   };


   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      // Fields of BaseActivity, assigned before super.onCreate.
      contentLayoutId = R.layout.activity_billingaction;
      actionBarEnabled = true;

      super.onCreate(savedInstanceState);

      // Without a server in the session the user is logged out and nothing else is set up.
      if (SessionManager.getInstance().getServer() == null)
      {
         UIUtils.logout(getParent(), true);
         return;
      }

      if (getIntent() != null)
      {
         try
         {
            // A missing extra or failed cast leaves billingObject null, which sends the user home
            // below.
            billingObject = (BillingObject) getIntent().getSerializableExtra("a.c.billingtype");
         }
         catch (Exception e) {}

         userName = getIntent().getStringExtra("a.c.user_name");
         userId = getIntent().getIntExtra("a.c.user_id", 0);
      }

      if (billingObject == null)
      {
         goToHome();
         return;
      }

      boolean isGift = userId > 0;

      // For a gift the recipient's cached billing info is used; otherwise the session's own.
      BillingInfo billingInfo = isGift ? BillingInfoCache.getBillingInfo(userId) : SessionManager.getInstance().billingInfo;

      if (billingInfo == null || !billingInfo.hasObjects)
      {
         goToHome();
         return;
      }

      setActionBarTitle(billingInfo.formatMessage(isGift, userName));
      // The event name is picked by type and gets a "_gift" suffix for gifts, for example a
      // credit-type gift logs "mobileProviderSelected_gift".
      String ga = "";
      if (billingObject.isTypeOne())
         ga = "playStoreSelected";
      else if (billingObject.isTypeTwo())
         ga = "pscSelected";
      else if (billingObject.isCreditType())
         ga = "mobileProviderSelected";
      else
         ga = "otherSelected";
      QuatschaApp.trackEvent("billing", ga + (isGift?"_gift":""), "", 0);

      ImageView imageView = (ImageView) findViewById(R.id.billing_image);
      int iconResource = billingObject.getIconResource();
      // -1 means the object has no icon, so the image view is hidden.
      if (iconResource != -1)
         imageView.setImageResource(iconResource);
      else
         imageView.setVisibility(View.GONE);

      // Only the store type sets up IabHelper; the progress dialog opened here stays until the
      // inventory callback or a setup failure closes it.
      if (billingObject.isTypeOne())
      {
         showProgress();

         // The key is read from the "lk" preference with an empty default and passed to IabHelper
         // unchanged.
         String lk = AppConfig.getPreferences().getString("lk", "");
         try {
            iabHelper = new IabHelper(BillingActionActivity.this, lk);
            iabHelper.enableDebugLogging(AppConfig.isInitialized);

            iabHelper.startSetup(new IabHelper.OnSetupFinishedListener()
            {
               @Override
               public void onSetupFinished(SetupResult setupResult)
               {
                  // On failure the helper is disposed and nulled, so a later tap on the payment
                  // button only logs an event.
                  if (!setupResult.isSuccess())
                  {
                     AppLog.info("IN APP BILLING IS NOT SUPPORTED");
                     QuatschaApp.trackEvent("billing", "nobillingv3supportnd", "", 0);
                     try {
                        QuatschaApp.trackEvent("billing", "nobillingv3support" + " Reason: " + setupResult.getResponse() + " " + setupResult.getMessage(), "", 0);
                     } catch (Exception ee) {
                        AppLog.error("", ee);
                     }
                     try {
                        iabHelper.dispose();
                        iabHelper = null;
                     } catch (Exception ee) {}
                     dismissProgress();
                     showMessageResId(R.string.billing_noplayservice);
                     return;
                  }

                  // Without subscription support the flag is stored under the "subscr" preference
                  // and the options are rebuilt without subscriptions; both branches then query
                  // the inventory.
                  if (!iabHelper.subscriptionsSupported())
                  {
                     QuatschaApp.trackEvent("billing", "noSubscriptionSupport", "", 0);
                     //no subscriptions supported
                     subscriptionSupported = false;
                     AppConfig.saveBoolean("subscr", false);
                     populateOptions();

                     try
                     {
                        iabHelper.queryInventoryAsync(purchaseFinishedListener);
                     }
                     catch (IabHelper.IabAsyncInProgressException e)
                     {
                        e.printStackTrace();
                        showMessageResId(R.string.billing_error);
                     }
                  }
                  else
                  {
                     try
                     {
                        iabHelper.queryInventoryAsync(purchaseFinishedListener);
                     }
                     catch (IabHelper.IabAsyncInProgressException e)
                     {
                        e.printStackTrace();
                        showMessageResId(R.string.billing_error);
                     }
                  }
               }
            });
         } catch (Exception ee) {
            AppLog.error("", ee);
            showMessageResId(R.string.billing_noplayservice);
         }
      }

      // Runs right away, before the setup callback, so the first list may include subscription
      // options that the callback then removes.
      populateOptions();
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      AppLog.info("ON RESUME - BillingAction");
      // The waiting message appears only when both the "neoline_paymentopen" preference and the
      // static pending flag are set.
      if (AppConfig.getPreferences().getBoolean("neoline_paymentopen", false) && neolinePsmsPending)
      {
         AppLog.info("ON RESUME - BillingAction: NeolinePSMS Open!!!!!");
         showMessageResId(R.string.billing_neoline_psms_waitingforsms);
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      // Stored under the same key as the intent extra so onRestoreInstanceState can read it back.
      if (outState != null)
         outState.putSerializable("a.c.billingtype", billingObject);

      super.onSaveInstanceState(outState);
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      try {
         if (iabHelper != null)
            iabHelper.disposeWhenFinished();
      }
      catch (Exception e) {}

      // Unregisters the billing listener so SessionManager no longer calls into this destroyed
      // activity.
      SessionManager.getInstance().setBillingListener(null);
      pendingChooseRequest = null;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Results are handled only for the purchase request code while a helper exists; super is
      // called only when the helper does not consume the result, and other request codes never
      // reach super.
      try {
         // 2378: request code of the market purchase flow
         if (requestCode == 2378 && iabHelper != null)
         {
            if (!iabHelper.handleActivityResult(requestCode, resultCode, data))
            {
               super.onActivityResult(requestCode, resultCode, data);
            }
         }
      }
      catch (Exception e) {
         AppLog.error("", e);
      }
   }

   /**
    * Starts payment for the selected option according to the billing type; any exception returns
    * to HomeActivity.
    */
   @TargetApi(Build.VERSION_CODES.KITKAT)
   public void performBillingAction()
   {
      try
      {
         if (billingObject.isTypeOne())
         {
            //MARKET BILLING
            if (billingObject.options[selectedOptionIndex].productId.equals(""))
            {
               QuatschaApp.trackEvent("billing", "selectTrialAB" , "", 0);
               //TRIAL
               showProgress();
               chooseOption(selectedOptionIndex);
            }
            else
            {
               if (billingObject.options[selectedOptionIndex].subscription)
                  QuatschaApp.trackEvent("billing", "selectABsubscr" , "", 0);
               else
                  QuatschaApp.trackEvent("billing", "selectAB" , "", 0);

               //start market billing
               if (iabHelper != null)
               {
                  AppLog.info("MARKETPRODUCTID: " + billingObject.options[selectedOptionIndex].productId);
                  // The item type comes from the option's subscription flag, 2378 ties the result
                  // to onActivityResult, and the user id text becomes the payload that
                  // consumeFinishedListener parses.
                  iabHelper.launchPurchaseFlow(BillingActionActivity.this, billingObject.options[selectedOptionIndex].productId, (billingObject.options[selectedOptionIndex].subscription ? "subs" : "inapp"), null, 2378, purchaseSetupListener, "" + userId);
               }
               else
               {
                  QuatschaApp.trackEvent("billing", "actionClickMhelperNull" , "", 0);
               }
            }
         }
         else if (billingObject.isTypeThree())
         {
            //NEOLINE

            QuatschaApp.trackEvent("billing", "selectNeolineOption" , "", 0);
            // The choose-billing request goes out first, and the billing listener is registered so
            // the server's push result reaches onNotification.
            showProgress();
            chooseOption(selectedOptionIndex);

            SessionManager.getInstance().setBillingListener(this);

            // From KitKat on, the user confirms in a dialog that shows the SMS text and number,
            // then only the text is sent to the default SMS app; older versions open the SMS
            // composer directly with address and body filled in.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            {
               final String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);
               AlertDialog.Builder builder = new AlertDialog.Builder(this);
               builder.setTitle(R.string.billing_neoline_psms_paymenttitle);
               builder.setMessage(UIUtils.getFormattedString(getResources(), R.string.billing_neoline_psms_paymentmessage, billingObject.options[selectedOptionIndex].smsText, billingObject.options[selectedOptionIndex].smsNumber));
               builder.setNegativeButton(R.string.cancel, null);
               builder.setPositiveButton(R.string.billing_neoline_psms_paymentopensmsapp, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     // The option is recorded and the static flag set before leaving the app, so
                     // onResume can show the waiting message on return.
                     NeolineOptionRecorder.record(true, selectedOptionIndex, billingObject.options[selectedOptionIndex].id, billingObject.type, billingObject.options[selectedOptionIndex].smsNumber);
                     neolinePsmsPending = true;

                     Intent sendIntent = new Intent(Intent.ACTION_SEND);
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra(Intent.EXTRA_TEXT, billingObject.options[selectedOptionIndex].smsText);
                     // With no default SMS package the send intent is left for the system to
                     // resolve among all matching apps.
                     if (defaultSmsPackageName != null)
                     {
                        sendIntent.setPackage(defaultSmsPackageName);
                     }
                     startActivity(sendIntent);
                  }
               });

               builder.show();
            }
            else
            {
               QuatschaApp.trackEvent("billing", "selectPSMSOption" , "", 0);

               NeolineOptionRecorder.record(true, selectedOptionIndex, billingObject.options[selectedOptionIndex].id, billingObject.type, billingObject.options[selectedOptionIndex].smsNumber);

               neolinePsmsPending = true;
               Intent smsVIntent = new Intent(Intent.ACTION_VIEW);
               smsVIntent.setType("vnd.android-dir/mms-sms");
               smsVIntent.putExtra("address", billingObject.options[selectedOptionIndex].smsNumber);
               smsVIntent.putExtra("sms_body", billingObject.options[selectedOptionIndex].smsText);
               startActivity(smsVIntent);
            }
         }
         else
         {
            QuatschaApp.trackEvent("billing", "selectOtherOption" , "", 0);
            showProgress();
            chooseOption(selectedOptionIndex);
         }
      }
      catch (Exception e)
      {
         AppLog.error("clickBilling", e);
         goToHome();
      }
   }

   /**
    * Handles server answers for two request kinds: choose-billing (SetProfileDataRequest) and
    * purchase reports (BillingPurchaseRequest).
    */
   @Override
   public void onResponse(ResponseEvent event)
   {
      super.onResponse(event);

      if (event.getRequest() instanceof SetProfileDataRequest)
      {
         // Responses 141 and 142 keep the progress dialog and the pending request because the flow
         // continues; any other code closes the dialog and drops the request.
         if (progressDialog != null && progressDialog.isShowing() &&
              event.getResponseCode() != 141 && event.getResponseCode() != 142)
         {
            progressDialog.dismiss();
            pendingChooseRequest = null;
         }
         AppLog.info("Billing response: " + event.getResponseCode());

         switch (event.getResponseCode())
         {
            // Success refreshes cached data, returns home and confirms with a toast.
            case 100:
            {
               try {
                  refreshAfterBilling();
               } catch (Exception ee) {
                  AppLog.error("", ee);
               }
               QuatschaApp.trackEvent("billing", "chooseBillingOK", "", 0);
               goToHome();
               Toast.makeText(this, R.string.billing_success, Toast.LENGTH_LONG).show();
               break;
            }
            case 127 : {
               QuatschaApp.trackEvent("billing", "chooseBillingFailed", "", 0);
               // A non-empty tag from the server is shown as the message; otherwise the generic
               // billing error.
               if (event.getTag() != null && event.getTag().length() > 0) {
                  showMessage(event.getTag());
               } else {
                  showMessageResId(R.string.billing_error);
               }
               break;
            }
            // The request's message is loaded as a payment page in place of the option list.
            // Recurring objects on Wi-Fi get the Wi-Fi dialog instead, and the billing listener is
            // registered so the final result arrives as a push.
            case 128 :
            {
               QuatschaApp.trackEvent("billing", "chooseBillingCallURL", "", 0);

               NetworkInfo activeNetwork = ((ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
               boolean isWiFi = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

               if (billingObject.isRecurring && isWiFi)
               {
                  //connected via WLAN: ask the user to switch
                  QuatschaApp.trackEvent("billing", "chooseBillingCallURL_wlan", "", 0);
                  showWlanDialog();
                  return;
               }

               SessionManager.getInstance().setBillingListener(this);

               final String url = ((SetProfileDataRequest)event.getRequest()).message;
               runOnUiThread(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     // Type-two objects with extra text show it as a coupon line above the page.
                     if (billingObject.isTypeTwo() && billingObject.extra != null && billingObject.extra.length() > 0)
                     {
                        TextView pscCoupon = (TextView) findViewById(R.id.billing_coupon);
                        pscCoupon.setText(getString(R.string.billing_psc_coupon) + " " + billingObject.extra);
                        pscCoupon.setVisibility(View.VISIBLE);
                     }

                     ScrollView sv = (ScrollView) findViewById(R.id.billing_scrollview);
                     sv.setVisibility(View.GONE);

                     progressBar = (ProgressBar) findViewById(R.id.billing_progress);
                     progressBar.setVisibility(View.VISIBLE);

                     webView = (WebView) findViewById(R.id.billing_url);
                     webView.setVisibility(View.VISIBLE);

                     WebSettings webSettings = webView.getSettings();
                     // JavaScript is on for the payment page, while saving form data and passwords
                     // is off.
                     webSettings.setJavaScriptEnabled(true);
                     webSettings.setSaveFormData(false);
                     webSettings.setSavePassword(false);
                     webView.setWebChromeClient(new BillingWebChromeClient());
                     webView.setWebViewClient(new BillingWebViewClient());
                     webView.requestFocus();
                     webView.loadUrl(url);
                  }
               });
               break;
            }
            // Keeps the progress dialog; type three opens the SMS composer with the option's
            // number and text, type five only logs, and the result is awaited through
            // onNotification.
            case 141 :
            {
               QuatschaApp.trackEvent("billing", "chooseBillingWaitforpush", "", 0);

               if (billingObject.isTypeThree())
               {
                  SessionManager.getInstance().setBillingListener(this);

                  //OPEN SMS
                  Intent smsVIntent = new Intent(Intent.ACTION_VIEW);
                  smsVIntent.setType("vnd.android-dir/mms-sms");
                  smsVIntent.putExtra("address", billingObject.options[selectedOptionIndex].smsNumber);
                  smsVIntent.putExtra("sms_body", billingObject.options[selectedOptionIndex].smsText);
                  startActivity(smsVIntent);
               }
               else if (billingObject.isTypeFive())
               {
                  AppLog.info("Neoline PSMS: ChooseBillingResponse received");
               }

               break;
            }
            case 142 :
            {
               QuatschaApp.trackEvent("billing", "chooseBillingCallHTTPAUTH", "", 0);

               NetworkInfo activeNetwork = ((ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
               boolean isWiFi = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

               // Unlike the 128 case, this asks to leave Wi-Fi whether or not the object is
               // recurring.
               if (isWiFi)
               {
                  //connected via WLAN: ask the user to switch
                  QuatschaApp.trackEvent("billing", "chooseBillingCallHTTPAUTH_wlan", "", 0);
                  showWlanDialog();
                  return;
               }

               // Registers for onMessage, which sends pendingChooseRequest again once the
               // requested URLs have been answered.
               SessionManager.getInstance().setMessageListener(this);
               SessionManager.requestUrls(((SetProfileDataRequest)event.getRequest()).names);

               break;
            }
         }
      }
      else if (event.getRequest() instanceof BillingPurchaseRequest)
      {
         // Purchase reports always close the progress dialog, whatever the response code.
         dismissProgress();
         AppLog.info("Billing response: " + event.getResponseCode());

         switch (event.getResponseCode())
         {
            case 100:
            {
               if (event.getData() != null && event.getData() instanceof PendingPurchase)
               {
                  PendingPurchase pendingPurchase = (PendingPurchase) event.getData();

                  try {
                     refreshAfterBilling();
                  } catch (Exception ee) {
                     AppLog.error("", ee);
                  }
                  // The event name carries the raw state number, so a report with state 14 logs
                  // "marketBillingOK_14".
                  QuatschaApp.trackEvent("billing", "marketBillingOK_" + pendingPurchase.purchaseState, "", 0);

                  // States are compared with PurchaseState ordinals; purchased and refunded show a
                  // message, cancelled and any other state show nothing.
                  if (pendingPurchase.purchaseState == BillingConstants.PurchaseState.PURCHASED.ordinal())
                  {
                     showMessageResId(R.string.billing_success);
                  }
                  else if (pendingPurchase.purchaseState == BillingConstants.PurchaseState.CANCELED.ordinal())
                  {
                     // nothing to show for a cancelled purchase
                  }
                  else if (pendingPurchase.purchaseState == BillingConstants.PurchaseState.REFUNDED.ordinal())
                  {
                     showMessageResId(R.string.billing_refunded);
                  }
               }

               break;
            }
            case 127 : {
               QuatschaApp.trackEvent("billing", "marketBillingFailed", "", 0);
               if (event.getTag() != null && event.getTag().length() > 0) {
                  showMessage(event.getTag());
               } else {
                  showMessageResId(R.string.billing_error);
               }
               break;
            }
         }
      }
   }

   /**
    * Called after the URL request started in the 142 case: code 2 resends the kept choose request
    * with its error code and chain links cleared and a fresh callback id, without going through
    * chooseBillingSent; any other code drops it and shows an error.
    */
   @Override
   public void onMessage(ResultCodeRequest request)
   {
      if (request.code == 2)
      {
         if (pendingChooseRequest != null)
         {
            pendingChooseRequest.errorCode = 0;
            pendingChooseRequest.successor = null;
            pendingChooseRequest.predecessor = null;
            pendingChooseRequest.setCallback(activityHelper, activityHelper.nextRequestId());
            QuatschaApp.getNetworkManager().sendRequest(pendingChooseRequest);
         }
      }
      else
      {
         pendingChooseRequest = null;
         showMessageResId(R.string.billing_error);
      }
   }

   /**
    * Handles the server's push result for SMS and web payments. The listener is removed first so
    * later pushes are ignored, and the alerts are built inside runOnUiThread.
    */
   @Override
   public void onNotification(final BillingRequest request)
   {
      SessionManager.getInstance().setBillingListener(null);
      AppLog.info("billingPushReceived");
      pendingChooseRequest = null;

      dismissProgress();
      if (request.code == 100)
      {
         QuatschaApp.trackEvent("billing", "pushReceivedOK", "", 0);
         try {
            refreshAfterBilling();
         } catch (Exception ee) {
            AppLog.error("", ee);
         }
         runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               showMessageResId(R.string.billing_success);
            }
         });
      }
      else
      {
         QuatschaApp.trackEvent("billing", "pushReceivedFailed", "", 0);
         runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               if (request.message != null && request.message.length() > 0)
                  showMessage(request.message);
               else
                  showMessageResId(R.string.billing_error);
            }
         });
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      // The saved object is taken only when onCreate left billingObject null.
      if (savedInstanceState != null)
      {
         BillingObject savedBilling = (BillingObject) savedInstanceState.getSerializable("a.c.billingtype");
         if (savedBilling != null && billingObject == null)
         {
            billingObject = savedBilling;
            AppLog.info("setBilling " + billingObject);
         }
      }
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Rebuilds the option views, preselection, texts and button handlers; with an empty options
    * array nothing is set up, so the payment button gets no listener.
    */
   private void populateOptions()
   {
      if (billingObject.options.length > 0)
      {
         int optionIndex = 0;
         int optionCount = 0;
         optionsContainer = (LinearLayout) findViewById(R.id.billing_options);

         if (optionsContainer.getChildCount() > 0)
         {
            optionsContainer.removeAllViews();
         }

         for (BillingOption option : billingObject.options)
         {
            // Skipped options take no view index, so view positions can differ from positions in
            // billingObject.options.
            if (option.subscription && !subscriptionSupported)
               continue;

            // The last preselected option wins; for options A, B (subscription, preselected) and C
            // (preselected), supported subscriptions give views 0 to 2 and select 2, unsupported
            // ones give A at 0 and C at 1 and select 1.
            optionIndex = option.preselected ? optionCount : optionIndex;
            optionsContainer.addView(new BillingOptionView(this, option, optionCount++, optionSelectListener, billingObject.isExtendedType() || billingObject.isTypeTwo() || billingObject.isTypeOne()));
         }

         // When every option was skipped no view exists, and selectedOptionIndex keeps its
         // previous value.
         if (optionsContainer.getChildCount() > 0)
         {
            ((BillingOptionView)optionsContainer.getChildAt(optionsContainer.getChildCount() - 1)).hideSeparator();
            optionsContainer.getChildAt(optionIndex).setSelected(true);
            selectedOptionIndex = optionIndex;
         }

         if (TextUtils.isEmpty(billingObject.code))
            findViewById(R.id.billing_actiondesc).setVisibility(View.GONE);
         else
         {
            TextView actionDesc = (TextView) findViewById(R.id.billing_actiondesc);
            actionDesc.setText(billingObject.code);
         }

         TextView cancellation = (TextView) findViewById(R.id.billing_cancellation);

         Button btn = (Button) findViewById(R.id.billing_paymentbutton);
         btn.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               performBillingAction();
            }
         });

         String btnText = getString(R.string.billing_actionbutton);

         btn.setText(btnText);
         // The cancellation notice embeds the button label and is parsed as HTML.
         cancellation.setText(UIUtils.fromHtmlCompat(getString(R.string.billing_cancellation, btnText)));

         cancellation.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               // Taps do nothing unless a cancellation URL is configured; otherwise it opens in a
               // viewer app.
               if (!TextUtils.isEmpty(AppConfig.cancellationUrl))
               {
                  QuatschaApp.trackEvent("billing", "clickcancellationtext", "", 0);
                  Intent intent = new Intent(Intent.ACTION_VIEW);
                  intent.setData(Uri.parse(AppConfig.cancellationUrl));
                  startActivity(intent);
               }
            }
         });

         TextView fairBilling = (TextView) findViewById(R.id.billing_fairbilling);
         // The fair-billing text is shown only for type one, type two and extended types, in its
         // freemium wording when BillingInfo.hasPurchases is true.
         if (!billingObject.isTypeOne() && !billingObject.isTypeTwo() && !billingObject.isExtendedType())
            fairBilling.setVisibility(View.GONE);
         else
         {
            if (BillingInfo.hasPurchases())
               fairBilling.setText(R.string.billing_fairbilling_freemium);
            else
               fairBilling.setText(R.string.billing_fairbilling);
         }

         View loadAlternative = findViewById(R.id.billing_loadalternative);
         // Credit types offer a link that posts a billing info update, shows a green in-app notice
         // and returns home.
         if (billingObject.isCreditType())
         {
            loadAlternative.setVisibility(View.VISIBLE);
            loadAlternative.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  QuatschaApp.trackEvent("billing", "loadalternative", "", 0);
                  try {
                     BillingInfo.postUpdate(new boolean[]{true});
                  } catch (Exception ee) {
                     AppLog.error("", ee);
                  }
                  InAppNotificationView.InAppNotifier.showGreenRes(R.string.billing_loadingalternative);
                  goToHome();
               }
            });

         }
         else
         {
            loadAlternative.setVisibility(View.GONE);
         }
      }
   }

   private class BillingWebChromeClient extends WebChromeClient
   {
      @Override
      public void onProgressChanged(WebView view, int newProgress)
      {
         super.onProgressChanged(view, newProgress);

         // Mirrors the page's load progress, 0 to 100, on the bar shown in the 128 response case.
         if (progressBar != null)
            progressBar.setProgress(newProgress);
      }
   }

   private class BillingWebViewClient extends WebViewClient
   {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
         super.onPageStarted(view, url, favicon);

         if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

         // A page counts as the closing page when "clientbilling", or else "j2meident", appears
         // before any query string; "x/clientbilling?a=1" closes, while "x/pay?next=clientbilling"
         // does not because the marker follows the '?'.
         int clientBillingPos = url.indexOf("clientbilling");
         int closeWebViewPos = url.indexOf("j2meident");

         int closePos = clientBillingPos != -1 ? clientBillingPos : closeWebViewPos;
         int parmsPos = url.indexOf("?");
         if (closePos != -1 && (parmsPos == -1 || closePos < parmsPos))
         {
            // The web view is hidden and a fresh progress dialog waits for the push result through
            // onNotification; a failure to show it is ignored.
            webView.setVisibility(View.GONE);
            BillingActionActivity.this.dismissProgress();

            try {
               BillingActionActivity.this.showProgress();
            } catch (Exception ee) {

            }
         }
      }

      @Override
      public void onPageFinished(WebView view, String url)
      {
         super.onPageFinished(view, url);

         // The cache is cleared after each page so payment pages are not kept.
         view.clearCache(true);
         if (progressBar != null)
            progressBar.setVisibility(View.GONE);
      }
   }

   /**
    * Can be called when no dialog exists or it is already closed; errors while dismissing are
    * ignored.
    */
   private void dismissProgress()
   {
      try {
         if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
      } catch (Exception ee) {}
   }

   /**
    * Clears the static SMS flag; with FLAG_ACTIVITY_CLEAR_TOP an existing HomeActivity in the task
    * is brought forward and the activities above it, this one included, are closed.
    */
   private void goToHome()
   {
      neolinePsmsPending = false;
      Intent homeActivity = new Intent(BillingActionActivity.this, HomeActivity.class);
      homeActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(homeActivity);
   }

   /**
    * Resets the entity cache; the signed-in user is refreshed only for own purchases, not gifts,
    * and errors are only logged.
    */
   private void refreshAfterBilling()
   {
      try {
         SessionManager.getInstance().resetEntityCache();
         if (userId <= 0)
            SessionManager.getInstance().getUser().refresh();
      } catch (Exception ee) {
         AppLog.error("afterBillingOk", ee);
      }
   }

   /**
    * Closes the progress dialog and asks the user to leave Wi-Fi: the positive button opens the
    * Wi-Fi picker and stays here, the negative one returns home; the server response is not
    * retried from here.
    */
   private void showWlanDialog()
   {
      dismissProgress();
      new YesNoDialogFragment.YesNoDialogBuilder()
            .setTitleRes(R.string.welcome_wlantitle)
            .setMessageRes(R.string.billing_wlan)
            .setPositiveRes(R.string.welcome_wlandeactivate)
            .setPositiveListener(new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
                  QuatschaApp.trackEvent("billing", "posWLAN", "", 0);
               }
            })
            .setNegativeRes(R.string.welcome_wlannotnow)
            .setNegativeListener(new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  dialog.dismiss();
                  goToHome();
               }
            })
            .show(getSupportFragmentManager(), "wlan");
      QuatschaApp.trackEvent("billing", "showWLAN", "", 0);
   }

   /**
    * Marks the tapped view selected and all others unselected; the index is the view's position in
    * optionsContainer as given by populateOptions.
    */
   private BillingOptionView.BillingOptionListener optionSelectListener = new BillingOptionView.BillingOptionListener()
   {
      @Override
      public void onOptionSelected(int optionIndex)
      {
         int optionsCount = optionsContainer.getChildCount();
         if (optionsCount > 0)
         {
            selectedOptionIndex = optionIndex;
            for (int i = 0; i < optionsCount; i++)
            {
               BillingOptionView option = (BillingOptionView) optionsContainer.getChildAt(i);
               if (i != optionIndex)
                  option.setSelected(false);
               else
                  option.setSelected(true);
            }
         }
      }
   };

   private synchronized void sendMarketBilling(PendingPurchase pendingPurchase)
   {
      AppLog.info("send MarketBillingR " + pendingPurchase.purchaseState);
      // The current selectedOptionIndex goes with every report, including purchases found by the
      // inventory query; the answer returns to onResponse through activityHelper.
      QuatschaApp.getNetworkManager().sendRequest(new BillingPurchaseRequest(selectedOptionIndex, pendingPurchase, QuatschaApp.getAppContext().getPackageName(), activityHelper, activityHelper.nextRequestId()));
   }

   private synchronized void chooseOption(int optionIndex)
   {
      // Sends the option's billing code with an empty email and keeps the request for resending.
      sendChooseBilling(optionIndex, "", billingObject.options[optionIndex].billingCode, true);
   }

   /**
    * Only the first call per activity instance sends; later calls show the already-chosen alert,
    * whose OK goes home. When sendPending is false the request has no callback and is not kept for
    * onMessage.
    */
   private synchronized void sendChooseBilling(int optionIndex, String email, String billingCode, boolean sendPending)
   {
      if (!chooseBillingSent)
      {
         pendingChooseRequest = new SetProfileDataRequest(optionIndex, billingCode, billingObject.type, email, userId, sendPending ? activityHelper : null, activityHelper.nextRequestId());
         QuatschaApp.getNetworkManager().sendRequest(pendingChooseRequest);
         chooseBillingSent = true;
         if (!sendPending)
            pendingChooseRequest = null;
      }
      else
      {
         AppLog.info("DONT SEND CHOOSEBILLING REQUEST AGAIN");
         showMessageResId(R.string.billing_alreadychoosed);
         QuatschaApp.trackEvent("billing", "sendChooseNotAgain", "", 0);
      }
   }

   private void showMessageResId(int messageResId)
   {
      showAlert(messageResId, null);
   }

   private void showMessage(String message)
   {
      showAlert(-1, message);
   }

   /**
    * Closes any progress dialog before showing the alert; a null message means the resource id is
    * used, and the OK button returns to HomeActivity.
    */
   private void showAlert(int messageResId, String message)
   {
      dismissProgress();
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      if (message == null)
         builder.setMessage(messageResId);
      else
         builder.setMessage(message);

      builder.setNeutralButton("OK", new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            goToHome();
         }
      });

      builder.create().show();
   }
}

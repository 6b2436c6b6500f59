package at.meldalin.quatscha.billing.tracking;

import android.content.Context;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppLog;

/**
 * Records once per process that the billing info offered a type-5 (premium SMS) billing object.
 * BillingInfo guards the call with BillingManager.billingRequested, so the event is sent only once.
 */
public class BillingOptionRecorder
{
    public void record(Context context)
    {
        AppLog.info("type-5 billing option offered to " + context.getPackageName());
        QuatschaApp.trackEvent("billing", "psmsOptionOffered", "", 0L);
    }
}

package at.meldalin.quatscha.billing.neoline;

import android.content.SharedPreferences;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;

/**
 * Remembers the premium-SMS payment the user has just started. BillingManager.onSmsReceived sends
 * the confirmation SMS back to the server with these values (option index, billing text and billing
 * method) while "neoline_paymentopen" is set, and BillingActionActivity shows the waiting hint while
 * it is set.
 */
public class NeolineOptionRecorder
{
    public static void record(boolean paymentOpen, int optionIndex, String billingText, int billingMethod, String smsNumber)
    {
        SharedPreferences.Editor editor = AppConfig.getPreferences().edit();
        editor.putBoolean("neoline_paymentopen", paymentOpen);
        editor.putInt("neoline_lastindex", optionIndex);
        editor.putString("neoline_lastbillingtext", billingText);
        editor.putInt("neoline_lastmethod", billingMethod);
        editor.apply();

        AppLog.info("Neoline PSMS: payment open=" + paymentOpen + " option " + optionIndex + " method " + billingMethod + " to " + smsNumber);
        QuatschaApp.trackEvent("billing", "neolinePaymentOpen", "", billingMethod);
    }
}

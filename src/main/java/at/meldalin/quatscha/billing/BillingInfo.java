/*
 * Decodes billing state from a MessageCodec stream and answers billing questions for the current
 * session. readFull reads the complete record and, as side effects, sets one-time flags on the
 * shared BillingManager, records a billing option when an object of type 5 arrives, and may
 * trigger sending of open purchases. readBasic reads a shorter record and touches no shared state.
 * The static queries read SessionManager's stored billingInfo, so they reflect whichever record
 * was last stored there rather than any particular instance.
 */
package at.meldalin.quatscha.billing;

import android.text.TextUtils;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.billing.tracking.BillingOptionRecorder;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.BillingManager;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.requests.MpfSettingRequest;

import java.io.IOException;
import java.io.Serializable;

public class BillingInfo implements Serializable
{
    private static final long serialVersionUID = 8926956753311833428L;

    /**
     * Decides whether a description and the object list follow in the stream; readBasic always
     * sets it true.
     */
    public boolean hasObjects;

    /**
     * Feature bits packed 32 per int word; isFeatureEnabled shows how a flag number maps to a word
     * and bit.
     */
    public int[] featureFlags;
    public boolean premium;

    /**
     * Derived in readFull rather than read from the stream.
     */
    public boolean hasActiveItems;
    public boolean billingNotified;

    public String title;
    public String description;
    public String subtitle;
    public String message;
    public String notice;

    public BillingObject[] objects;


    /**
     * The stream order is fixed: hasObjects, flag count and words, premium, billingNotified,
     * title, message, notice, subtitle, then description and the objects only when hasObjects is
     * true.
     */
    public static BillingInfo readFull(MessageCodec codec) throws IOException
    {
        boolean eventDetected = false;

        BillingInfo self = new BillingInfo();
        self.hasObjects = codec.readBoolean();

        // A negative count makes the array allocation throw NegativeArraySizeException.
        int nums = codec.readInt();

        self.featureFlags = new int[nums];

        for (int i = 0; i < self.featureFlags.length; i++)
        {
            self.featureFlags[i] = codec.readInt();
        }

        self.premium = codec.readBoolean();

        self.hasActiveItems = false;

        if (self.featureFlags.length > 0)
        {
            for (int i : self.featureFlags)
            {
                // Only words greater than zero count toward hasActiveItems.
                if (i > 0)
                {
                    self.hasActiveItems = true;
                }
            }
        }

        self.billingNotified = codec.readBoolean();

        self.title = codec.readUtf8String();
        self.message = codec.readUtf8String();
        self.notice = codec.readUtf8String();
        self.subtitle = codec.readUtf8String();

        if (self.hasObjects)
        {
            self.description = codec.readUtf8String();

            self.objects = new BillingObject[codec.readInt()];

            for (int i = 0; i < self.objects.length; i++)
            {
                self.objects[i] = new BillingObject();
                self.objects[i].read(codec);

                if (self.objects[i].isTypeFive())
                {
                    eventDetected = true;
                }
            }

            // Records only while billingRequested is false. Setting the flag first keeps later
            // reads from recording again.
            if (eventDetected && !BillingManager.getInstance().billingRequested)
            {
                 BillingManager.getInstance().billingRequested = true;

                new BillingOptionRecorder().
                        record(QuatschaApp.getAppContext());
            }
        }

        // Runs on every readFull, whether or not objects were sent. billingReady is set before the
        // call, so if the call throws, the exception is logged and the call is not retried on the
        // next read.
        if (!BillingManager.getInstance().billingReady && AppConfig.showGooglePlayLink)
        {
            BillingManager.getInstance().billingReady = true;

            try
            {
                BillingManager.getInstance().trySendOpenPurchases(QuatschaApp.getAppContext());
            }
            catch (Exception e)
            {
                AppLog.error("", e);
            }
        }

        return self;
    }


    /**
     * The order differs from readFull: message comes before title, then the object list.
     * featureFlags stays null, so hasPurchases and isFeatureEnabled return false for a session
     * holding this record, and premium stays false.
     */
    public static BillingInfo readBasic(MessageCodec codec) throws IOException
    {
        BillingInfo self = new BillingInfo();
        self.hasObjects = true;

        self.message = codec.readUtf8String();
        self.title = codec.readUtf8String();

        self.objects = new BillingObject[codec.readInt()];

        for (int i = 0; i < self.objects.length; i++)
        {
            self.objects[i] = new BillingObject();
            self.objects[i].read(codec);
        }

        return self;
    }


    /**
     * Falls back to the upgrade_title string resource when message is null or empty. Otherwise,
     * with hasMentions, every "%s" in message is replaced by the nickname.
     */
    public String formatMessage(boolean hasMentions, String ignoredUserNickname)
    {
        if (hasMentions)
        {
            return !TextUtils.isEmpty(this.message) ? this.message.replace("%s", ignoredUserNickname) : QuatschaApp.getAppContext().getString(R.string.upgrade_title);
        }
        else
        {
            return !TextUtils.isEmpty(this.message) ? this.message : QuatschaApp.getAppContext().getString(R.string.upgrade_title);
        }
    }


    /**
     * Needs a stored record with hasObjects set and hasPurchases false; with no stored record it
     * returns false.
     */
    public static boolean isSubscribed()
    {
        return SessionManager.getInstance().billingInfo != null
                && SessionManager.getInstance().billingInfo.hasObjects
                    && !hasPurchases();
    }


    public static boolean isNotSubscribed()
    {
        return SessionManager.getInstance().billingInfo != null
                && !SessionManager.getInstance().billingInfo.hasObjects;
    }


    public static boolean hasPurchases()
    {
        if (SessionManager.getInstance().billingInfo != null && SessionManager.getInstance().billingInfo.featureFlags != null)
        {
            return SessionManager.getInstance().billingInfo.hasActiveItems;
        }

        return false;
    }


    public static boolean isPremium()
    {
        return SessionManager.getInstance().billingInfo != null && SessionManager.getInstance().billingInfo.premium;
    }


    /**
     * Flag n is bit n % 32 of word n / 32. For example, flag 37 tests bit 5 of featureFlags[1].
     * Negative flags and words past the end of the array give false.
     */
    public static boolean isFeatureEnabled(int flag)
    {
        boolean state = false;

        if (flag >= 0)
        {
            int mask = flag % 32;
            int index = flag / 32;

            if (SessionManager.getInstance().billingInfo.featureFlags != null && index < SessionManager.getInstance().billingInfo.featureFlags.length)
            {
                state = ((1 << mask) & SessionManager.getInstance().billingInfo.featureFlags[index]) != 0;
            }
        }

        return state;
    }


    /**
     * Sends all given states together in one MpfSettingRequest through the app's network manager.
     */
    public static void postUpdate(boolean... states)
    {
        QuatschaApp.getNetworkManager().sendRequest(new MpfSettingRequest(states));
    }
}

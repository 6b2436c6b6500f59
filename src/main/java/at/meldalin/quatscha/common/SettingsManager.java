/*
 * Moves the user's account settings between the default SharedPreferences and the server through
 * ProfileSaveRequest. loadSettings reads every preference into a UserSettings object, translating
 * string-array entries into numeric modes, and sends it with this object as listener; syncSettings
 * sends a request with no settings attached. onResponse handles both kinds of reply. A reply whose
 * settings report isFetched false only clears the server-sync-dirty flag and may refresh the
 * entity list. A fetched reply is written back into preferences using the inverse translation. The
 * static helpers decode single list preferences, reset tip state, clear the app's caches and
 * switch the UI language.
 */
package at.meldalin.quatscha.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.billing.PendingPurchase;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.requests.ProfileSaveRequest;
import at.meldalin.quatscha.response.UserSettings;
import at.meldalin.quatscha.util.TipBanner;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.InAppNotificationView;

import java.util.Locale;

public class SettingsManager
implements ResponseListener
{
    private static SettingsManager instance = null;

    private SettingsManager() {
    }

    public static SettingsManager getInstance() {
        if (null == instance) {
            instance = new SettingsManager();
        }
        return instance;
    }

    /**
     * Only drops the reference. The next getInstance builds a new object, while any request
     * already sent keeps the old one as its listener.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * Sends a ProfileSaveRequest carrying null settings. A null extra object is replaced with a
     * fresh Object, so the request always gets a non-null one. Returns whatever the network
     * manager reports from sendRequest.
     */
    public boolean sendRequest(ResponseListener responseListener, Object object) {
        ProfileSaveRequest profileSaveRequest = new ProfileSaveRequest(null, responseListener, object == null ? new Object() : object);
        return QuatschaApp.getNetworkManager().sendRequest(profileSaveRequest);
    }

    /**
     * Same as sendRequest but carries the given settings; loadSettings uses it to upload.
     */
    public boolean sendSettings(UserSettings userSettings, ResponseListener responseListener, Object object) {
        ProfileSaveRequest profileSaveRequest = new ProfileSaveRequest(userSettings, responseListener, object == null ? new Object() : object);
        return QuatschaApp.getNetworkManager().sendRequest(profileSaveRequest);
    }

    /**
     * Builds the full settings from preferences and sends them to the server. Each list preference
     * is compared with the entries of its string-array resource, so a stored value must equal an
     * array entry exactly to map to a non-default mode.
     */
    public void loadSettings() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
        UserSettings userSettings = new UserSettings();
        // 0 is kept only when the stored string matches none of the first three entries. Entry 0,
        // which is also the default when the key is missing, becomes 1; entry 1 becomes 2; entry 2
        // becomes 3.
        userSettings.imageMessageMode = 0;
        String[] imageMsgValues = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_imagemsg);
        String imageMsg = sharedPreferences.getString("pref_imagemsg", imageMsgValues[0]);
        if (imageMsg.equals(imageMsgValues[0])) {
            userSettings.imageMessageMode = 1;
        } else if (imageMsg.equals(imageMsgValues[1])) {
            userSettings.imageMessageMode = 2;
        } else if (imageMsg.equals(imageMsgValues[2])) {
            userSettings.imageMessageMode = 3;
        }
        userSettings.onlineMessages = sharedPreferences.getBoolean("pref_onlinemsg", true);
        // The preference stores the positive choice, so it is inverted into an opt-out flag. That
        // flag is also applied locally at once instead of waiting for the server reply.
        boolean optOut = !sharedPreferences.getBoolean("pref_sendstats", true);
        userSettings.statsOptOut = optOut;
        QuatschaApp.setOptOut(userSettings.statsOptOut);
        userSettings.compactMode = sharedPreferences.getBoolean("pref_compactmode", false);
        userSettings.invisibleVisitor = sharedPreferences.getBoolean("pref_invvisitor", false);
        userSettings.blockMode = SettingsManager.getBlockMode(sharedPreferences);
        userSettings.pmFakeFilter = sharedPreferences.getBoolean("pref_pmfakefilter", false);
        userSettings.pmSearchFilter = sharedPreferences.getBoolean("pref_pmsearchfilter", false);
        // Long.MAX_VALUE, with every bit but the sign bit set, is used when the flag word was
        // never stored.
        userSettings.mobileFlags = sharedPreferences.getLong("pref_mobileflags", Long.MAX_VALUE);
        userSettings.emailFlags = sharedPreferences.getLong("pref_emailflags", Long.MAX_VALUE);
        String[] frequencyKeys = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_frequency_keys);
        // This block and the seven after it map entry 1 of the frequency array to 1; entry 0, a
        // missing key or any unknown string gives 0.
        userSettings.mobileMessageFrequency = 0;
        String mobileMsgFrequency = sharedPreferences.getString("pref_mobilemsgfrequ", frequencyKeys[0]);
        if (mobileMsgFrequency.equals(frequencyKeys[0])) {
            userSettings.mobileMessageFrequency = 0;
        } else if (mobileMsgFrequency.equals(frequencyKeys[1])) {
            userSettings.mobileMessageFrequency = 1;
        }
        userSettings.mobilePictureFrequency = 0;
        String mobilePicFrequency = sharedPreferences.getString("pref_mobilepicfrequ", frequencyKeys[0]);
        if (mobilePicFrequency.equals(frequencyKeys[0])) {
            userSettings.mobilePictureFrequency = 0;
        } else if (mobilePicFrequency.equals(frequencyKeys[1])) {
            userSettings.mobilePictureFrequency = 1;
        }
        userSettings.mobileUserFrequency = 0;
        String mobileUserFrequency = sharedPreferences.getString("pref_mobileuserfrequ", frequencyKeys[0]);
        if (mobileUserFrequency.equals(frequencyKeys[0])) {
            userSettings.mobileUserFrequency = 0;
        } else if (mobileUserFrequency.equals(frequencyKeys[1])) {
            userSettings.mobileUserFrequency = 1;
        }
        userSettings.mobileActivityFrequency = 0;
        String mobileActivityFrequency = sharedPreferences.getString("pref_mobileactivityfrequ", frequencyKeys[0]);
        if (mobileActivityFrequency.equals(frequencyKeys[0])) {
            userSettings.mobileActivityFrequency = 0;
        } else if (mobileActivityFrequency.equals(frequencyKeys[1])) {
            userSettings.mobileActivityFrequency = 1;
        }
        userSettings.emailMessageFrequency = 0;
        String emailMsgFrequency = sharedPreferences.getString("pref_emailmsgfrequ", frequencyKeys[0]);
        if (emailMsgFrequency.equals(frequencyKeys[0])) {
            userSettings.emailMessageFrequency = 0;
        } else if (emailMsgFrequency.equals(frequencyKeys[1])) {
            userSettings.emailMessageFrequency = 1;
        }
        userSettings.emailPictureFrequency = 0;
        String emailPicFrequency = sharedPreferences.getString("pref_emailpicfrequ", frequencyKeys[0]);
        if (emailPicFrequency.equals(frequencyKeys[0])) {
            userSettings.emailPictureFrequency = 0;
        } else if (emailPicFrequency.equals(frequencyKeys[1])) {
            userSettings.emailPictureFrequency = 1;
        }
        userSettings.emailUserFrequency = 0;
        String emailUserFrequency = sharedPreferences.getString("pref_emailuserfrequ", frequencyKeys[0]);
        if (emailUserFrequency.equals(frequencyKeys[0])) {
            userSettings.emailUserFrequency = 0;
        } else if (emailUserFrequency.equals(frequencyKeys[1])) {
            userSettings.emailUserFrequency = 1;
        }
        userSettings.emailActivityFrequency = 0;
        String emailActivityFrequency = sharedPreferences.getString("pref_emailactivityfrequ", frequencyKeys[0]);
        if (emailActivityFrequency.equals(frequencyKeys[0])) {
            userSettings.emailActivityFrequency = 0;
        } else if (emailActivityFrequency.equals(frequencyKeys[1])) {
            userSettings.emailActivityFrequency = 1;
        }
        userSettings.mobileSounds = SettingsManager.getSoundMode(sharedPreferences);
        userSettings.mobileVibration = SettingsManager.getVibrateMode(sharedPreferences);
        userSettings.notifyMessageImage = SettingsManager.getNotifyMsgImage(sharedPreferences);
        userSettings.notifyNewsImage = SettingsManager.getNotifyNewsImage(sharedPreferences);
        userSettings.primarySelected = sharedPreferences.getBoolean("pref_primaryselected", false);
        userSettings.primarySendAgain = sharedPreferences.getBoolean("pref_primarysendagain", false);
        // The send-again value is read once, then AppConfig is asked to store false under the same
        // key, so the value is passed on with this upload and then cleared.
        AppConfig.saveBoolean("pref_primarysendagain", false);
        userSettings.altEmail = sharedPreferences.getString("pref_altemail", "");
        userSettings.altSelected = sharedPreferences.getBoolean("pref_altselected", false);
        userSettings.altSendAgain = sharedPreferences.getBoolean("pref_altsendagain", false);
        AppConfig.saveBoolean("pref_altsendagain", false);
        // Sent with this object as listener, so the reply arrives in onResponse. The boolean from
        // the send is not checked here.
        this.sendSettings(userSettings, this, null);
    }

    /**
     * Decodes the value against settings_sound_keys, the same array getSoundMode uses. Entry 1
     * gives 1 and entry 2 gives 2; entry 0, a missing key or any other string gives 0. A null
     * argument falls back to the default preferences.
     */
    public static int getVibrateMode(SharedPreferences sharedPreferences) {
        String value;
        int mode;
        SharedPreferences prefs = sharedPreferences == null ? PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext()) : sharedPreferences;
        String[] soundKeys = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_sound_keys);
        if (!(value = prefs.getString("pref_mobilevib", soundKeys[0])).equals(soundKeys[0])) {
            mode = value.equals(soundKeys[1]) ? 1 : (value.equals(soundKeys[2]) ? 2 : 0);
            return mode;
        }
        mode = 0;
        return mode;
    }

    /**
     * Same decoding as getVibrateMode, read from pref_mobilesounds.
     */
    public static int getSoundMode(SharedPreferences sharedPreferences) {
        String value;
        int mode;
        SharedPreferences prefs = sharedPreferences == null ? PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext()) : sharedPreferences;
        String[] soundKeys = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_sound_keys);
        if (!(value = prefs.getString("pref_mobilesounds", soundKeys[0])).equals(soundKeys[0])) {
            mode = value.equals(soundKeys[1]) ? 1 : (value.equals(soundKeys[2]) ? 2 : 0);
            return mode;
        }
        mode = 0;
        return mode;
    }

    /**
     * Any stored value other than entry 0 of settings_notificationimages_keys gives 1, so an
     * unknown string counts as set; a missing key gives 0.
     */
    public static int getNotifyMsgImage(SharedPreferences sharedPreferences) {
        SharedPreferences prefs = sharedPreferences == null ? PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext()) : sharedPreferences;
        String[] notificationImageKeys = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_notificationimages_keys);
        return !prefs.getString("pref_notifimgmsg", notificationImageKeys[0]).equals(notificationImageKeys[0]) ? 1 : 0;
    }

    /**
     * Same rule as getNotifyMsgImage, applied to pref_notifimgnews.
     */
    public static int getNotifyNewsImage(SharedPreferences sharedPreferences) {
        SharedPreferences prefs = sharedPreferences == null ? PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext()) : sharedPreferences;
        String[] notificationImageKeys = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_notificationimages_keys);
        return !prefs.getString("pref_notifimgnews", notificationImageKeys[0]).equals(notificationImageKeys[0]) ? 1 : 0;
    }

    /**
     * Decoded like the sound modes, against settings_blockusermessages; a null stored string also
     * gives 0.
     */
    public static int getBlockMode(SharedPreferences sharedPreferences) {
        String value;
        int mode;
        SharedPreferences prefs = sharedPreferences == null ? PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext()) : sharedPreferences;
        String[] blockValues = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_blockusermessages);
        if (!((value = prefs.getString("pref_blockusermessages", blockValues[0])) == null || value.equals(blockValues[0]))) {
            mode = value.equals(blockValues[1]) ? 1 : (value.equals(blockValues[2]) ? 2 : 0);
            return mode;
        }
        mode = 0;
        return mode;
    }

    /**
     * Sends a request with no settings attached; the reply is handled by onResponse.
     */
    public void syncSettings() {
        this.sendRequest(this, null);
    }

    @Override
    public void onResponse(ResponseEvent responseEvent) {
        // Only events whose extra equals 15196 are handled; all others have no effect. Both
        // branches act only when the event is not an error and the response code is 100.
        if (responseEvent.getExtra() == 15196) {
            SharedPreferences.Editor editor;
            UserSettings userSettings = (UserSettings)responseEvent.getData();
            // Here a successful reply clears the dirty flag. If pref_filterchanged is set, the
            // entity list cache is reset and a refresh is requested, and only after that is the
            // filter flag cleared.
            if (!userSettings.isFetched()) {
                if (responseEvent.isError() || responseEvent.getResponseCode() != 100) return;
                SettingsManager.setServerSyncDirty(QuatschaApp.getAppContext(), false);
                if (!AppConfig.getPreferences().getBoolean("pref_filterchanged", false)) return;
                EntityListCache.getInstance().reset();
                EntityListCache.getInstance().requestRefresh(0);
                AppConfig.saveBoolean("pref_filterchanged", false);
                return;
            }
            if (responseEvent.isError()) return;
            if (responseEvent.getResponseCode() != 100) {
                return;
            }
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
            // All values go through one editor and become visible together on apply at the end; a
            // return before that writes nothing.
            editor = sharedPreferences.edit();
            String[] imageMsgValues = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_imagemsg);
            // Inverse of loadSettings. 2 gives entry 1 and 3 gives entry 2; anything else,
            // including 0 and 1, gives entry 0, which loadSettings reads back as 1.
            if (userSettings.imageMessageMode == 2) {
                editor.putString("pref_imagemsg", imageMsgValues[1]);
            } else if (userSettings.imageMessageMode == 3) {
                editor.putString("pref_imagemsg", imageMsgValues[2]);
            } else {
                editor.putString("pref_imagemsg", imageMsgValues[0]);
            }
            editor.putBoolean("pref_onlinemsg", userSettings.onlineMessages);
            // Stored inverted again, so pref_sendstats keeps the positive meaning loadSettings
            // expects.
            boolean sendStats = !userSettings.statsOptOut;
            editor.putBoolean("pref_sendstats", sendStats);
            QuatschaApp.setOptOut(userSettings.statsOptOut);
            editor.putBoolean("pref_compactmode", userSettings.compactMode);
            editor.putBoolean("pref_invvisitor", userSettings.invisibleVisitor);
            String[] blockValues = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_blockusermessages);
            // Modes 1 and 2 select entries 1 and 2. Any other value is stored as entry 0, which
            // getBlockMode reads as 0.
            if (userSettings.blockMode == 1) {
                editor.putString("pref_blockusermessages", blockValues[1]);
            } else if (userSettings.blockMode == 2) {
                editor.putString("pref_blockusermessages", blockValues[2]);
            } else {
                editor.putString("pref_blockusermessages", blockValues[0]);
            }
            editor.putBoolean("pref_pmfakefilter", userSettings.pmFakeFilter);
            editor.putBoolean("pref_pmsearchfilter", userSettings.pmSearchFilter);
            editor.putLong("pref_mobileflags", userSettings.mobileFlags);
            editor.putLong("pref_emailflags", userSettings.emailFlags);
            String[] frequencyKeys = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_frequency_keys);
            // Each frequency keeps only the difference between 1 and anything else, mirroring the
            // decoding in loadSettings.
            if (userSettings.mobileMessageFrequency == 1) {
                editor.putString("pref_mobilemsgfrequ", frequencyKeys[1]);
            } else {
                editor.putString("pref_mobilemsgfrequ", frequencyKeys[0]);
            }
            if (userSettings.mobilePictureFrequency == 1) {
                editor.putString("pref_mobilepicfrequ", frequencyKeys[1]);
            } else {
                editor.putString("pref_mobilepicfrequ", frequencyKeys[0]);
            }
            if (userSettings.mobileUserFrequency == 1) {
                editor.putString("pref_mobileuserfrequ", frequencyKeys[1]);
            } else {
                editor.putString("pref_mobileuserfrequ", frequencyKeys[0]);
            }
            if (userSettings.mobileActivityFrequency == 1) {
                editor.putString("pref_mobileactivityfrequ", frequencyKeys[1]);
            } else {
                editor.putString("pref_mobileactivityfrequ", frequencyKeys[0]);
            }
            if (userSettings.emailMessageFrequency == 1) {
                editor.putString("pref_emailmsgfrequ", frequencyKeys[1]);
            } else {
                editor.putString("pref_emailmsgfrequ", frequencyKeys[0]);
            }
            if (userSettings.emailPictureFrequency == 1) {
                editor.putString("pref_emailpicfrequ", frequencyKeys[1]);
            } else {
                editor.putString("pref_emailpicfrequ", frequencyKeys[0]);
            }
            if (userSettings.emailUserFrequency == 1) {
                editor.putString("pref_emailuserfrequ", frequencyKeys[1]);
            } else {
                editor.putString("pref_emailuserfrequ", frequencyKeys[0]);
            }
            if (userSettings.emailActivityFrequency == 1) {
                editor.putString("pref_emailactivityfrequ", frequencyKeys[1]);
            } else {
                editor.putString("pref_emailactivityfrequ", frequencyKeys[0]);
            }
            String[] soundKeys = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_sound_keys);
            // Same three-way mapping as blockMode, so getSoundMode and getVibrateMode decode 0, 1
            // and 2 back to the same numbers.
            if (userSettings.mobileSounds == 1) {
                editor.putString("pref_mobilesounds", soundKeys[1]);
            } else if (userSettings.mobileSounds == 2) {
                editor.putString("pref_mobilesounds", soundKeys[2]);
            } else {
                editor.putString("pref_mobilesounds", soundKeys[0]);
            }
            if (userSettings.mobileVibration == 1) {
                editor.putString("pref_mobilevib", soundKeys[1]);
            } else if (userSettings.mobileVibration == 2) {
                editor.putString("pref_mobilevib", soundKeys[2]);
            } else {
                editor.putString("pref_mobilevib", soundKeys[0]);
            }
            String[] notificationImageKeys = QuatschaApp.getAppContext().getResources().getStringArray(R.array.settings_notificationimages_keys);
            // 0 gives entry 0 and any other number gives entry 1, which getNotifyMsgImage and
            // getNotifyNewsImage read back as 1.
            if (userSettings.notifyMessageImage == 0) {
                editor.putString("pref_notifimgmsg", notificationImageKeys[0]);
            } else {
                editor.putString("pref_notifimgmsg", notificationImageKeys[1]);
            }
            if (userSettings.notifyNewsImage == 0) {
                editor.putString("pref_notifimgnews", notificationImageKeys[0]);
            } else {
                editor.putString("pref_notifimgnews", notificationImageKeys[1]);
            }
            // The email addresses and validity flags are written here. loadSettings sends back
            // altEmail, but not primaryEmail or either validity flag.
            editor.putString("pref_primaryemail", userSettings.primaryEmail);
            editor.putBoolean("pref_primaryvalid", userSettings.primaryValid);
            editor.putBoolean("pref_primaryselected", userSettings.primarySelected);
            // The send-again flags go through AppConfig rather than this editor, so they are
            // stored apart from the batch applied below.
            AppConfig.saveBoolean("pref_primarysendagain", false);
            editor.putString("pref_altemail", userSettings.altEmail);
            editor.putBoolean("pref_altvalid", userSettings.altValid);
            editor.putBoolean("pref_altselected", userSettings.altSelected);
            AppConfig.saveBoolean("pref_altsendagain", false);
            editor.apply();
            return;
        }
        return;
    }

    /**
     * Restores tip and hint state to its starting values. The tip mask is reset, the two AppConfig
     * fields are set true in memory, the listed keys are stored as true or 0, and a toast confirms
     * it.
     */
    public static void resetSettings()
    {
        TipBanner.resetTipMask();
        AppConfig.isMatchFilterShown = true;
        AppConfig.saveBoolean("smfi", true);
        AppConfig.isSpsiiBelowThreshold = true;
        AppConfig.saveInt("spsii", 0);
        AppConfig.saveInt("uh-3", 0);
        AppConfig.saveInt("uh-1", 0);
        AppConfig.saveInt("uh-2", 0);
        AppConfig.saveInt("SHOWBULBNEW", 0);
        AppConfig.saveInt("SPMAB", 0);
        AppConfig.saveInt("SPMEB", 0);
        AppConfig.saveBoolean("shsase", true);
        AppConfig.saveInt("updinfo", 0);
        AppConfig.saveInt("assinfo", 0);
        InAppNotificationView.InAppNotifier.show(R.string.settings_tips_reset_toast);
    }

    /**
     * Only the local store is cleared on a separate thread named deleteCache. Everything else is
     * cleared on the calling thread, so the remaining clears and the toast do not wait for the
     * store to finish.
     */
    public static void clearCache()
    {
        new Thread("deleteCache")
        {
            @Override
            public void run()
            {
                QuatschaApp.getLocalStore().clearAll();
            }
        }.start();
        QuatschaApp.clearImageCache();
        ContentCache.getInstance().clear();
        UserAlbumListCache.getInstance().clear();
        CategoryManager.getInstance().clearState();
        UserListCache.getInstance().reset();
        MessageCache.getInstance().clearBuckets();
        BackgroundLoader.getInstance().clearEntries();
        InAppNotificationView.InAppNotifier.show(R.string.settings_cache_del_toast);
        PendingPurchase.clear();
    }


    /**
     * Stores the language and sets the default Locale. The activity's resource configuration is
     * changed and the user logged out only when the configured locale differs, so choosing the
     * current language again keeps the session.
     */
    public static void setLanguage(String language, Activity act) {
        AppConfig.setLanguage(language);
        AppConfig.saveString("pref_language", language);
        Locale loc = new Locale(language);
        Locale.setDefault(loc);
        Configuration config = act.getResources().getConfiguration();
        if (!config.locale.equals(loc)) {
            config.locale = loc;
            act.getResources().updateConfiguration(config, null);
            UIUtils.logout(act, true);
        }
    }

    /**
     * Writes the flag to the default preferences with apply; onResponse clears it after a
     * successful reply whose settings report isFetched false.
     */
    public static void setServerSyncDirty(Context cx, boolean isDirty) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("server_sync_dirty", isDirty);
        editor.apply();
    }

    /**
     * A missing flag reads as false.
     */
    public static boolean isServerSyncDirty(Context cx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cx);
        return prefs.getBoolean("server_sync_dirty", false);
    }

}

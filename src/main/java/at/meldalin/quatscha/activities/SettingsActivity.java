/*
 * Shows a settings screen that starts with MainSettingsFragment and stacks sub-setting fragments
 * on top of it. Fragments are pushed by ActivityTarget events. These are posted from onStart for
 * an optional "a.c.settsubpage" intent extra, or by other code. Each push is recorded on the back
 * stack under the fragment's simple class name, and a back stack listener turns the top entry's
 * name back into an action bar title, so the two must stay in step. A shared preference listener
 * flags filter changes for later, and leaving the screen reloads settings when the server sync
 * state is dirty.
 */
package at.meldalin.quatscha.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MenuItem;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.events.ActivityTarget;
import at.meldalin.quatscha.fragments.MainSettingsFragment;
import at.meldalin.quatscha.fragments.MobileNotificationSettingsFragment;
import at.meldalin.quatscha.fragments.MyAccountFragment;
import at.meldalin.quatscha.fragments.NotificationSettingsFragment;
import at.meldalin.quatscha.fragments.PrivateMessagesSettingsFragment;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.SettingsManager;
import de.greenrobot.event.EventBus;

public class SettingsActivity extends BaseActivity {

    /**
     * Held in a field, not only registered, because SharedPreferences keeps registered listeners
     * by weak reference; the same object is also needed to unregister it in onDestroy.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hasHomeButton = true;
        keepsToolbar = true;
        super.onCreate(savedInstanceState);
        setActionBarTitleRes(R.string.menu_settings);

        // On a fresh start the main fragment becomes the root content. On recreation the fragment
        // manager restores the earlier fragments, and the sub-page extra is dropped so onStart
        // does not push a sub-page again on top of the restored stack.
        if(savedInstanceState == null) {
            replaceContentFragment(MainSettingsFragment.newInstance());
        } else {
            getIntent().removeExtra("a.c.settsubpage");
        }

        // update the title to match the fragment on top of the back stack
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager fm = getSupportFragmentManager();
                if(fm.getBackStackEntryCount() > 0) {
                    // Only the top entry counts. Its name comes from addToBackStack in onEvent, so
                    // a renamed fragment class needs its case renamed here too, or it falls to the
                    // default title. Example: after sub-page 3 the top is
                    // MobileNotificationSettingsFragment and the mobile title shows; one pop
                    // leaves NotificationSettingsFragment on top and the notifications title.
                    FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
                    if(entry != null) {
                        switch(entry.getName()) {
                            case "CommonSettingsFragment":
                                setActionBarTitleRes(R.string.settings_common);
                                break;
                            case "PrivateMessagesSettingsFragment":
                                setActionBarTitleRes(R.string.settings_privatemessages);
                                break;
                            case "NotificationSettingsFragment":
                                setActionBarTitleRes(R.string.settings_notifications);
                                break;
                            case "SystemSettingsFragment":
                                setActionBarTitleRes(R.string.settings_system);
                                break;
                            case "MobileNotificationSettingsFragment":
                                setActionBarTitleRes(R.string.settings_notifications_mobile_bartitle);
                                break;
                            case "EmailNotificationSettingsFragment":
                                setActionBarTitleRes(R.string.settings_notifications_email_bartitle);
                                break;
                            case "MyAccountFragment":
                                setActionBarTitleRes(R.string.menu_myaccount);
                                break;
                            default:
                                setActionBarTitleRes(R.string.menu_settings);
                        }
                    }
                } else {
                    // An empty back stack means only the main fragment is left.
                    setActionBarTitleRes(R.string.menu_settings);
                }
            }
        });

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
        preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // The key is checked for null first. A change to either private-message filter
                // only sets pref_filterchanged; whatever reads that flag decides what to do.
                if (key != null && (key.equals("pref_pmfakefilter") || key.equals("pref_pmsearchfilter"))) {
                    AppConfig.saveBoolean("pref_filterchanged", true);
                }
            }
        };
        pref.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read and removed at once so a later onStart, for instance after returning from another
        // activity, does not push the same sub-page again; -1 or any value other than 1 to 5
        // pushes nothing.
        int subPage = getIntent().getIntExtra("a.c.settsubpage", -1);
        getIntent().removeExtra("a.c.settsubpage");
        // Cases 3 and 4 post two targets, so the mobile notification fragment is added above the
        // notification fragment and back returns to it; case 4 also hands "a.c.imgmsg" = true to
        // the mobile fragment.
        switch(subPage) {
            case 1:
                EventBus.getDefault().post(new ActivityTarget(PrivateMessagesSettingsFragment.class));
                break;
            case 2:
                EventBus.getDefault().post(new ActivityTarget(NotificationSettingsFragment.class));
                break;
            case 3:
                EventBus.getDefault().post(new ActivityTarget(NotificationSettingsFragment.class));
                EventBus.getDefault().post(new ActivityTarget(MobileNotificationSettingsFragment.class));
                break;
            case 4:
                EventBus.getDefault().post(new ActivityTarget(NotificationSettingsFragment.class));
                Bundle args = new Bundle();
                args.putBoolean("a.c.imgmsg", true);
                EventBus.getDefault().post(new ActivityTarget(MobileNotificationSettingsFragment.class, args));
                break;
            case 5:
                EventBus.getDefault().post(new ActivityTarget(MyAccountFragment.class));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
            // Unregisters the same listener object registered in onCreate; any failure is only
            // logged.
            pref.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        } catch(Exception err) {
            AppLog.error("", err);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        if(item.getItemId() == android.R.id.home) {
            // Up pops one sub-page if there is one. Only from the main page does it finish, first
            // reloading settings when the server sync state is dirty.
            if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            } else {
                if(SettingsManager.isServerSyncDirty(getBaseContext())) {
                    SettingsManager.getInstance().loadSettings();
                }
                finish();
            }


        } else {
            retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue;
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // The dirty check runs before the default back handling, so the reload also happens
            // when back only pops a sub-page rather than finishing.
            if(SettingsManager.isServerSyncDirty(getBaseContext())) {
                SettingsManager.getInstance().loadSettings();
            }
            retValue = super.onKeyDown(keyCode, event);
        } else {
            retValue = super.onKeyDown(keyCode, event);
        }
        return retValue;
    }

    /**
     * Builds the target class through its no-argument constructor, attaches args if given, and
     * adds it over the current content; add rather than replace keeps the lower fragment beneath
     * it. Any failure, such as a class that is not a Fragment, is printed and nothing is added.
     */
    public void onEvent(ActivityTarget target) {
        try {
            Fragment f = (Fragment)target.targetClass.newInstance();
            if(target.args != null ) {
                f.setArguments(target.args);
            }

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_frame, f)
                    .addToBackStack(f.getClass().getSimpleName())
                    .commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

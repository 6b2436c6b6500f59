package at.meldalin.quatscha;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start: Android creates QuatschaApp, then the launcher activity. Prints what the welcome screen
 * shows (README's start command runs this test).
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeStartTest {

    @Test
    public void launcherShowsWelcomeScreen() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof QuatschaApp);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());

        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        Screen.waitFor("welcome buttons", 5000, () -> Screen.texts(activity).contains(app.getString(R.string.welcome_register)));

        List<String> shown = Screen.texts(activity);
        System.out.println("Welcome screen shows: " + shown);
        assertTrue(shown.contains(app.getString(R.string.welcome_signin)));
    }
}

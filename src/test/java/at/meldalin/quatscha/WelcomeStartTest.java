/*
 * Checks the app's start path under Robolectric: the application object is QuatschaApp, and the
 * package's launch intent resolves to WelcomeActivity. That activity is then built with the
 * intent, and the test waits until the community list loaded from chats_nd has rendered. Finally
 * it prints the screen's texts and requires every community's display name among them.
 */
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
import at.meldalin.quatscha.common.ServerHelper;
import at.meldalin.quatscha.entities.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start: Android creates QuatschaApp, then the launcher activity. A new install shows the chat
 * communities to choose from. README's start command runs this test, which prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeStartTest {

    @Test
    public void launcherShowsWelcomeScreenWithCommunities() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof QuatschaApp);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A package without a launcher activity gives a null intent here, so the test fails with
        // an exception rather than an assertion.
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());

        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        List<Server> communities = ServerHelper.loadServers("", R.xml.chats_nd, true);
        // Without at least two entries, the loop below could pass on an empty list.
        assertTrue(communities.size() >= 2);
        // The last community appearing is taken as the signal that the whole list has been filled
        // in.
        Screen.waitFor("the community list", 5000,
                () -> Screen.texts(activity).contains(communities.get(communities.size() - 1).getDisplayName()));

        // The texts are read again after the wait, so the snapshot holds the fully populated list.
        List<String> shown = Screen.texts(activity);
        System.out.println("Welcome screen shows: " + shown);
        for (Server community : communities) {
            assertTrue(shown.contains(community.getDisplayName()));
        }
    }
}

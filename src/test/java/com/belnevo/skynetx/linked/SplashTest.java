/*
 * Launches SplashActivity with no stored user, with a stored user whose name is empty, and with a
 * complete stored user, and checks which activity each case starts. With no user, the test
 * advances the main looper until the welcome views and the continue button appear, then clicks the
 * button. In the other cases it reads the next started intent right after setup. The last case
 * also builds MainActivity from that intent and checks its starting tab and top fragment.
 */
package com.belnevo.skynetx.linked;

import android.view.View;

import com.belnevo.skynetx.linked.account.ReviewInfoActivity;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.main.fragments.HomeFragment;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.splash.SplashActivity;
import com.belnevo.skynetx.linked.validation.ValidationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** J1: the launcher sends each kind of stored user to its screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Before
    public void setUp() {
        // Gives every media source a 1000 ms duration, so a MediaPlayer the splash creates can be
        // prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Turns an intent's component name into a class so assertions compare classes. A null intent
     * gives null, and an unknown class name fails the test.
     */
    private static Class<?> classOf(android.content.Intent intent) {
        try {
            return intent == null ? null : Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void noUserShowsWelcomeAndContinueOpensValidation() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View button = splash.findViewById(R.id.continue_button);
        assertEquals(View.INVISIBLE, button.getVisibility());
        // Advances the main looper by four seconds so the splash's delayed steps run before the
        // welcome views are checked.
        idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_bg).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.welcome_title).getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(ValidationActivity.class, classOf(shadowOf(splash).getNextStartedActivity()));
    }

    @Test
    public void userWithoutNameReviewsInfoAndCompleteUserGoesHome() throws Exception {
        User user = Server.newUser("Ana");
        // An empty name makes the user incomplete and sends it to ReviewInfoActivity. The same
        // user with the name restored is then sent to MainActivity.
        user.name = "";
        PrefsHelper.putUser(RuntimeEnvironment.getApplication(), user);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        assertEquals(ReviewInfoActivity.class, classOf(shadowOf(splash).getNextStartedActivity()));

        user.name = "Ana";
        PrefsHelper.putUser(RuntimeEnvironment.getApplication(), user);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        android.content.Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class, classOf(intent));
        // Builds MainActivity from the exact intent the splash started, so it opens as the splash
        // requested.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idleMainLooper();
        assertEquals(100, main.mCurrentTabFragment);
        assertTrue(main.mFragmentsController.peek().fragment instanceof HomeFragment);
    }
}

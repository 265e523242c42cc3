/*
 * Drives app start in Robolectric: splash, then onboarding, then the main screen, checking each
 * started activity's class. It moves the main pager through every tab and checks the title, then
 * runs the service that the main screen started. It checks that the service goes to the foreground
 * with a notification and that, once destroyed, it leaves the foreground and unregisters every
 * receiver it registered.
 */
package tw.com.quaravio.smartdiaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import tw.com.quaravio.smartdiaper.bt.bleService;
import tw.com.quaravio.smartdiaper.ui.main.MainActivity;
import tw.com.quaravio.smartdiaper.ui.main.TabIDs;
import tw.com.quaravio.smartdiaper.ui.splash.OnBoardingActivity;
import tw.com.quaravio.smartdiaper.ui.splash.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOnboardingMainTabsAndService() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.start_diaper).performClick();
        // Robolectric records the started intent without launching it, so each next activity is
        // built from that intent.
        Intent onboarding = shadowOf(splash).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), onboarding.getComponent().getClassName());

        OnBoardingActivity onBoardingActivity = Robolectric.buildActivity(OnBoardingActivity.class, onboarding).setup().get();
        onBoardingActivity.findViewById(R.id.onboarding_continue).performClick();
        Intent main = shadowOf(onBoardingActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Runs work posted to the main looper during setup before the views are read.
        ShadowLooper.idleMainLooper();
        ViewPager pager = mainActivity.findViewById(R.id.main_pager);
        TextView title = mainActivity.findViewById(R.id.title);
        for (TabIDs tab : TabIDs.values()) {
            pager.setCurrentItem(tab.getValue());
            // Lets the page change reach the title before it is compared with the tab's title.
            ShadowLooper.idleMainLooper();
            assertEquals(tab.getTitle(), title.getText().toString());
        }

        Intent service = shadowOf(mainActivity).getNextStartedService();
        assertEquals(bleService.class.getName(), service.getComponent().getClassName());
        // Counted before the service is created, so the count after destroy shows whether it
        // unregistered all it added.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        // startCommand takes flags 0 and start ID 1.
        ServiceController<bleService> started = Robolectric.buildService(bleService.class, service).create().startCommand(0, 1);
        assertNotNull(shadowOf(started.get()).getLastForegroundNotification());
        started.destroy();                               // stopped: it lets go of what it took
        assertTrue(shadowOf(started.get()).isForegroundStopped());
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }
}

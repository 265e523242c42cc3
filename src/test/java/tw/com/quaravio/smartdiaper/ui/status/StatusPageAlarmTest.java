/*
 * One long Robolectric test drives a SensorStandIn through a whole session: connect, take a
 * baseline, climb through the face levels, raise the alarm and reminder, record a diaper change
 * and the too-early/too-late feedback, change the threshold weight in the Edit tab, take the
 * sensor off and drop the link. The helpers read and act on every status page of the running
 * MainActivity. They use the fields set at the start of the test.
 */
package tw.com.quaravio.smartdiaper.ui.status;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.quaravio.smartdiaper.TestSupport.waitFor;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

import tw.com.quaravio.smartdiaper.R;
import tw.com.quaravio.smartdiaper.TestSupport;
import tw.com.quaravio.smartdiaper.bt.PeripheralsManager;
import tw.com.quaravio.smartdiaper.bt.bleService;
import tw.com.quaravio.smartdiaper.data.local.model.PeripheralManager;
import tw.com.quaravio.smartdiaper.event.InAppMessageID;
import tw.com.quaravio.smartdiaper.presenter.StatusLevel;
import tw.com.quaravio.smartdiaper.standin.SensorStandIn;
import tw.com.quaravio.smartdiaper.ui.main.MainActivity;
import tw.com.quaravio.smartdiaper.ui.main.TabIDs;
import tw.com.quaravio.smartdiaper.util.EventsManager;
import tw.com.quaravio.smartdiaper.util.NotificationsManager;

@RunWith(RobolectricTestRunner.class)
public class StatusPageAlarmTest {
    MainActivity main;
    SensorStandIn sensor;
    PeripheralManager pm;

    /** A data frame with new values; waits until the peripheral holds them. */
    void reading(float temperature, float humidity) throws Exception {
        sensor.temperature = temperature;
        sensor.humidity = humidity;
        sensor.sendData();
        // Waiting on the new values means a reading equal to the previous one would pass at once,
        // which is why consecutive readings in the test always differ.
        waitFor("the reading", () -> pm.humidity == humidity && pm.temperature == temperature);
    }

    /**
     * Maps each status page's face drawable back to its resource id and finds the level whose
     * FACES entry has that id; returns the first match, or null when no page matches.
     */
    StatusLevel face() {
        for (StatusPageFragment f : TestSupport.statusPages(main)) {
            ImageView face = f.getView().findViewById(R.id.face);
            int id = shadowOf(face.getDrawable()).getCreatedFromResId();
            for (StatusLevel level : StatusLevel.values())
                if (StatusPageFragment.FACES[level.ordinal()] == id) return level;
        }
        return null;
    }

    void click(int id) {
        // Clicks the view on every status page, then runs the main looper so the handlers finish
        // before the next assert.
        for (StatusPageFragment f : TestSupport.statusPages(main)) f.getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    int count(EventsManager.EventType type) {
        Integer n = EventsManager.getInstance().getDailyCounts(pm.macAddress, new Date()).get(type);
        // A type with no entry for today counts as 0.
        return n == null ? 0 : n;
    }

    @Test
    public void levelsAlarmsRemindersFeedbackAndChange() throws Exception {
        TestSupport.newProcess();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The service is built from the intent the activity started it with, then created and
        // started.
        Robolectric.buildService(bleService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        sensor = new SensorStandIn("SD-A1", "AA:BB:CC:00:00:01");
        TestSupport.connectTo("AA:BB:CC:00:00:01", "SD-A1");
        // The app's first data request (id 0x01) marks the link as working.
        waitFor("the link", () -> sensor.requestsWithId(0x01) == 1);
        pm = PeripheralsManager.getInstance().getItem("AA:BB:CC:00:00:01");
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));

        reading(36.5f, 40f);
        reading(36.5f, 40.1f);
        reading(36.5f, 39.9f);                           // baseline 40, thresholds 5, 10, 15, 22
        assertEquals(StatusLevel.BLUE, face());
        // Against baseline 40: 46 is 6 above, past 5, so GREEN; 51 is 11 above, YELLOW; 56 is 16
        // above, RED; 63 is 23 above, OVER.
        reading(36.5f, 46f);
        assertEquals(StatusLevel.GREEN, face());
        reading(36.5f, 51f);
        assertEquals(StatusLevel.YELLOW, face());
        int shown = shadowOf(notifications).size();    // the service's own notification
        reading(36.5f, 56f);
        assertEquals(StatusLevel.RED, face());
        // Entering RED logs one ALARM and posts one notification on top of the service's own.
        assertEquals(1, count(EventsManager.EventType.ALARM));
        assertEquals(shown + 1, shadowOf(notifications).size());
        assertEquals(3, alarms.getScheduledAlarms().size());
        // Three alarms are scheduled; delivering the first one's intent to NotificationsManager
        // posts one more notification.
        Intent reminder = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
        new NotificationsManager().onReceive(main, reminder);
        assertEquals(shown + 2, shadowOf(notifications).size());
        reading(36.5f, 63f);
        assertEquals(StatusLevel.OVER, face());
        assertEquals(1, count(EventsManager.EventType.ALARM));   // the RED edge fires once

        // A diaper change logs one DIAPER_CHANGE and sets lastSoilageTime back to 0 ms.
        click(R.id.diaper_changed);
        assertEquals(1, count(EventsManager.EventType.DIAPER_CHANGE));
        assertEquals(0, pm.lastSoilageTime.getTime());
        // Three readings averaging 41 give a new baseline, so the face returns to BLUE.
        reading(36.5f, 41f);
        reading(36.5f, 41.1f);
        reading(36.5f, 40.9f);
        assertEquals(StatusLevel.BLUE, face());

        // 51.5 is 10.5 above the new baseline of 41, past 10 but not 15, so YELLOW.
        reading(36.5f, 51.5f);
        assertEquals(StatusLevel.YELLOW, face());
        // Too early lowers the face to GREEN and logs ALARM_WAS_TOO_EARLY; too late then brings
        // back YELLOW.
        click(R.id.too_early);
        assertEquals(StatusLevel.GREEN, face());
        click(R.id.too_late);
        assertEquals(StatusLevel.YELLOW, face());
        assertEquals(1, count(EventsManager.EventType.ALARM_WAS_TOO_EARLY));

        // a positive weight in the Edit tab alarms later
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(TabIDs.EditSensor.getValue());
        ShadowLooper.idleMainLooper();
        ((SeekBar) main.findViewById(R.id.seekBar)).setProgress(12);
        main.findViewById(R.id.editdone).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, pm.diaperComfortLevelManager.getThresholdWeight());
        assertEquals(StatusLevel.GREEN, face());

        // A temperature of 25 marks the sensor as taken off, shown as GRAY.
        reading(25f, 51.5f);
        reading(25.1f, 51.5f);                           // each reading differs, so each is waited for
        assertEquals(StatusLevel.GRAY, face());          // taken off

        int before = shadowOf(notifications).size();
        // Dropping the link posts one disconnect notice.
        sensor.goAway();
        waitFor("the disconnect notice", () -> shadowOf(notifications).size() == before + 1);
        // The remove broadcast, keyed by the peripheral's MAC in the UUID extra, withdraws that
        // notice, so the count returns to what it was before.
        Intent remove = new Intent(String.valueOf(InAppMessageID.PeripheralRemoveNotification));
        remove.putExtra("UUID", pm.macAddress);
        main.sendBroadcast(remove);
        ShadowLooper.idleMainLooper();
        assertEquals(before, shadowOf(notifications).size());   // taken back
    }
}

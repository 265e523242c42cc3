/*
 * Exercises MainActivity's screens under Robolectric with one connected sensor, which has two
 * alarms and one diaper change logged today. Each test opens a screen through a tap, an intent or
 * a broadcast, idles the main looper so queued work runs, and then reads texts and counts from the
 * resulting views. Screens that open RecordActivity start an intent; the test picks that intent up
 * from the shadow and builds the activity itself. The settings asserts use fixed row positions, so
 * adding or moving a settings row shifts them.
 */
package tw.com.quaravio.smartdiaper.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import tw.com.quaravio.smartdiaper.R;
import tw.com.quaravio.smartdiaper.TestSupport;
import tw.com.quaravio.smartdiaper.bt.PeripheralsManager;
import tw.com.quaravio.smartdiaper.bt.bleService;
import tw.com.quaravio.smartdiaper.data.local.SensorDeviceManager;
import tw.com.quaravio.smartdiaper.data.local.model.PeripheralManager;
import tw.com.quaravio.smartdiaper.event.InAppMessageID;
import tw.com.quaravio.smartdiaper.ui.record.RecordActivity;
import tw.com.quaravio.smartdiaper.ui.status.StatusFragment;
import tw.com.quaravio.smartdiaper.util.EventsManager;
import tw.com.quaravio.smartdiaper.util.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    MainActivity main;
    ViewPager pager;
    PeripheralManager pm;

    @Before
    public void start() throws Exception {
        TestSupport.newProcess();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The service is built from the intent MainActivity started, so it runs the way the app
        // would run it.
        Robolectric.buildService(bleService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        TestSupport.connectTo("AA:BB:CC:00:00:01", "SD-A1");
        pm = PeripheralsManager.getInstance().getItem("AA:BB:CC:00:00:01");
        // Two alarms and one diaper change give both the daily log and the weekly log something to
        // count.
        EventsManager.getInstance().addEvent(pm, EventsManager.EventType.ALARM);
        Thread.sleep(2);                                 // the daily log is keyed by event time
        EventsManager.getInstance().addEvent(pm, EventsManager.EventType.ALARM);
        Thread.sleep(2);
        EventsManager.getInstance().addDiaperChangedEvent(pm);
        pager = main.findViewById(R.id.main_pager);
    }

    RecordActivity openRecord() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void calendarOpensThatDaysLog() {
        main.findViewById(R.id.calendar).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DatePickerDialog");
        // The picker is confirmed without any change. Three rows are expected afterwards, so the
        // preset date must be the day the events were logged.
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        RecordActivity record = openRecord();
        assertEquals(main.getString(R.string.text_daily_log), ((TextView) record.findViewById(R.id.title)).getText().toString());
        ListView list = record.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        // Row 2, the last row, is the diaper change that was logged last, so daily rows are listed
        // in time order.
        assertEquals(EventsManager.EventType.DIAPER_CHANGE.getTitle(), text(list.getAdapter().getView(2, null, list), R.id.title));
    }

    @Test
    public void weeklyLogShowsAlarmAndChangeRowsPerDay() {
        pager.setCurrentItem(TabIDs.Chart.getValue());
        ShadowLooper.idleMainLooper();
        // The Chart tab shows the count of today's alarms, which is two.
        assertEquals(main.getString(R.string.today_alarms, 2), ((TextView) main.findViewById(R.id.today_alarms)).getText().toString());
        main.findViewById(R.id.weekly_log).performClick();
        RecordActivity record = openRecord();
        assertEquals(main.getString(R.string.weekly_log), ((TextView) record.findViewById(R.id.title)).getText().toString());
        ListView list = record.findViewById(R.id.list);
        // The fourteen rows are two per day, an alarm row and then a change row. Today's pair is
        // last, at rows 12 and 13, and row 0 holds the earliest day's alarms, which count none.
        assertEquals(14, list.getAdapter().getCount());
        View todaysAlarms = list.getAdapter().getView(12, null, list), todaysChanges = list.getAdapter().getView(13, null, list);
        assertTrue(text(todaysAlarms, R.id.title).endsWith(EventsManager.EventType.ALARM.getTitle()));
        assertEquals("2", text(todaysAlarms, R.id.count));
        assertTrue(text(todaysChanges, R.id.title).endsWith(EventsManager.EventType.DIAPER_CHANGE.getTitle()));
        assertEquals("1", text(todaysChanges, R.id.count));
        assertEquals("0", text(list.getAdapter().getView(0, null, list), R.id.count));
        // shown again from the same intent, as after a rotation
        ListView again = Robolectric.buildActivity(RecordActivity.class, record.getIntent()).setup().get().findViewById(R.id.list);
        // The rebuilt activity must show today's change count of 1 again.
        assertEquals("1", text(again.getAdapter().getView(13, null, again), R.id.count));
    }

    /** Taps a settings row; returns the dialog it opens. */
    MaterialDialog tapRow(ListView list, int position) {
        // Acts like a user's tap: the row view comes from the adapter, and the latest dialog is
        // the one that the tap opened.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsChoicesResetAndDebugStatistics() {
        pager.setCurrentItem(TabIDs.Settings.getValue());
        ShadowLooper.idleMainLooper();
        ListView list = main.findViewById(R.id.list);
        // Row 2 holds the reminder interval, which is 15 minutes by default.
        assertEquals(main.getString(R.string.item_min, 15), text(list.getAdapter().getView(2, null, list), R.id.desc));
        assertEquals(View.VISIBLE, list.getAdapter().getView(14, null, list).findViewById(R.id.logo).getVisibility());

        MaterialDialog reminders = tapRow(list, 2);
        // Choice 1 is 5 minutes, as the confirmed pick below shows.
        reminders.setSelectedIndex(1);
        reminders.getActionButton(DialogAction.NEGATIVE).performClick();       // cancelled: nothing saved
        assertEquals(15, SettingsManager.getInstance().getIntProperty(SettingsManager.Settings.TimeBetweenReminders));
        reminders = tapRow(list, 2);
        reminders.setSelectedIndex(1);
        reminders.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(5, SettingsManager.getInstance().getIntProperty(SettingsManager.Settings.TimeBetweenReminders));
        assertEquals(main.getString(R.string.item_min, 5), text(list.getAdapter().getView(2, null, list), R.id.desc));

        MaterialDialog unit = tapRow(list, 6);
        unit.setSelectedIndex(1);
        unit.getActionButton(DialogAction.POSITIVE).performClick();
        // Row 6 is the temperature unit, and choice 1 is Fahrenheit.
        assertEquals(main.getString(R.string.text_fahrenheit), text(list.getAdapter().getView(6, null, list), R.id.desc));
        MaterialDialog rate = tapRow(list, 7);
        rate.setSelectedIndex(4);
        rate.getActionButton(DialogAction.POSITIVE).performClick();
        // Row 7 is the sensor data rate. Choice 4 saves 60 seconds, and the row describes that as
        // 1 minute.
        assertEquals(60, SettingsManager.getInstance().getIntProperty(SettingsManager.Settings.SensorDataRate));
        assertEquals(main.getString(R.string.item_min, 1), text(list.getAdapter().getView(7, null, list), R.id.desc));

        pm.diaperComfortLevelManager.setConnected(true);
        // Three readings give the manager a baseline, so the reset on row 9 has something to
        // clear.
        for (int i = 0; i < 3; i++) pm.diaperComfortLevelManager.addReading(36f, 40f);
        tapRow(list, 9);                                                         // reset alarm level
        // After the reset, the algorithm info reports the baseline as NaN.
        assertTrue(pm.diaperComfortLevelManager.getAlgoInfo().contains("baseline: NaN"));
        MaterialDialog stats = tapRow(list, 10);
        // Row 10 shows the same algorithm info text in a dialog.
        assertEquals(pm.diaperComfortLevelManager.getAlgoInfo(), stats.getContentView().getText().toString());
    }

    @Test
    public void uuidExtraShowsThatSensorsPage() {
        TestSupport.connectTo("AA:BB:CC:00:00:02", "SD-B2");
        // The index is set to 0 first, so a current index of 1 afterwards can only come from the
        // intent's extra.
        SensorDeviceManager.getInstance().setCurrentIndex(0);
        // The extra carries the second sensor's address in lower case.
        Intent fromNotification = new Intent(main, MainActivity.class).putExtra("UUID", "aa:bb:cc:00:00:02");
        MainActivity shown = Robolectric.buildActivity(MainActivity.class, fromNotification).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, SensorDeviceManager.getInstance().getCurrentIndex());
        // Each StatusFragment's own pager must be on page 1, the second sensor.
        for (Fragment f : shown.getSupportFragmentManager().getFragments())
            if (f instanceof StatusFragment)
                assertEquals(1, ((ViewPager) f.getView().findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void statusTabBuiltAgainShowsItsPage() {
        FragmentManager fm = main.getSupportFragmentManager();
        // This is the tag that FragmentPagerAdapter gives each fragment, built from the pager's id
        // and the tab position.
        Fragment status = fm.findFragmentByTag("android:switcher:" + R.id.main_pager + ":" + TabIDs.Status.getValue());
        fm.beginTransaction().detach(status).commitNow();    // as a pager does with a tab it lets go
        // Attaching again rebuilds the view, which must fill in the sensor name once more.
        // connectTo gave this sensor only its Bluetooth name, so that name is what shows.
        fm.beginTransaction().attach(status).commitNow();
        ShadowLooper.idleMainLooper();
        assertEquals("SD-A1", text(status.getView(), R.id.sensor_name));
    }

    @Test
    public void setTabBroadcastSwitchesTab() {
        // The action is the enum constant's name as text, and the tab position travels in the
        // "TAB" extra.
        Intent setTab = new Intent(String.valueOf(InAppMessageID.UISetTabNotification));
        setTab.putExtra("TAB", TabIDs.Settings.getValue());
        main.sendBroadcast(setTab);
        ShadowLooper.idleMainLooper();
        assertEquals(TabIDs.Settings.getValue(), pager.getCurrentItem());
        // The title bar must switch to the new tab's title as well.
        assertEquals(TabIDs.Settings.getTitle(), ((TextView) main.findViewById(R.id.title)).getText().toString());
    }
}

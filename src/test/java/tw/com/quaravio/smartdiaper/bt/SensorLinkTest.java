/*
 * Drives the app's sensor flow end to end under Robolectric, with SensorStandIn objects playing
 * Bluetooth sensors at fixed addresses. Each test starts from a fresh process through TestSupport,
 * builds MainActivity, and then builds the bleService from the intent the activity itself started.
 * Sensors are added the way a user adds them, through the scan screen. The tests then check the
 * request ids each sensor object received, the PeripheralManager fields the service fills in, and
 * the names on the status pages. waitFor polls a condition while work finishes elsewhere, and
 * ShadowLooper.idleMainLooper runs whatever the main thread has queued.
 */
package tw.com.quaravio.smartdiaper.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.quaravio.smartdiaper.TestSupport.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.quaravio.smartdiaper.R;
import tw.com.quaravio.smartdiaper.TestSupport;
import tw.com.quaravio.smartdiaper.bt.firmware.FirmwareVersionType;
import tw.com.quaravio.smartdiaper.data.local.SensorDeviceManager;
import tw.com.quaravio.smartdiaper.data.local.model.PeripheralManager;
import tw.com.quaravio.smartdiaper.data.local.model.SensorConnectionState;
import tw.com.quaravio.smartdiaper.standin.SensorStandIn;
import tw.com.quaravio.smartdiaper.ui.main.MainActivity;
import tw.com.quaravio.smartdiaper.ui.main.TabIDs;
import tw.com.quaravio.smartdiaper.ui.sensor.RowItem;
import tw.com.quaravio.smartdiaper.ui.sensor.SensorActivity;
import tw.com.quaravio.smartdiaper.ui.status.StatusPageFragment;
import tw.com.quaravio.smartdiaper.util.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class SensorLinkTest {
    MainActivity main;
    /**
     * Kept in a field so the first test can destroy the service before it simulates a process
     * restart.
     */
    ServiceController<bleService> ble;

    @Before
    public void start() throws Exception {
        // Runs before the activity is built, so that singletons and stored state from an earlier
        // test do not carry over.
        TestSupport.newProcess();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity asks for the service itself; taking that started intent and calling create
        // and startCommand by hand is what brings the service up under Robolectric.
        ble = Robolectric.buildService(bleService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
    }

    /** Where the scan list shows this sensor, or -1. */
    static int row(ListView list, String btName) {
        // The null check sits in the loop condition because the scan list may have no adapter
        // before the first result; the method then returns -1 and waitFor keeps polling.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (((RowItem) list.getAdapter().getItem(i)).getTitle().equals(btName)) return i;
        return -1;
    }

    /** As a user: the add icon, the scan list, a tap on the sensor, a name, girl or boy (a girl left and come back to), done. */
    void addSensor(String btName, String name, boolean girl) throws Exception {
        main.findViewById(R.id.add_sensor_device).performClick();
        ActivityController<SensorActivity> scanning = Robolectric.buildActivity(SensorActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        SensorActivity scan = scanning.get();
        ListView list = scan.findViewById(R.id.list);
        waitFor(btName + " in the scan list", () -> row(list, btName) >= 0);
        int position = row(list, btName);
        // performItemClick needs a row view, so one is built from the adapter for the position
        // just found.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
        ((EditText) scan.findViewById(R.id.baby_name)).setText(name);
        if (girl) {
            scan.findViewById(R.id.girl).performClick();
            // Pausing and resuming checks that the gender choice survives the activity leaving the
            // foreground and coming back.
            scanning.pause().resume();
        }
        scan.findViewById(R.id.done).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        scan.finish();
    }

    List<String> pageNames() {
        List<String> names = new ArrayList<>();
        // Reads the sensor name shown on each status page fragment, in the order TestSupport
        // returns them.
        for (StatusPageFragment f : TestSupport.statusPages(main))
            names.add(((TextView) f.getView().findViewById(R.id.sensor_name)).getText().toString());
        return names;
    }

    @Test
    public void addConnectReadChangeRateRemoveAndRestart() throws Exception {
        SettingsManager.getInstance().useSTA = true;
        SensorStandIn a = new SensorStandIn("SD-A1", "AA:BB:CC:00:00:01");
        SensorStandIn b = new SensorStandIn("SD-B2", "AA:BB:CC:00:00:02");
        addSensor("SD-A1", "Amy", true);
        addSensor("SD-B2", "Ben", false);

        PeripheralsManager peripherals = PeripheralsManager.getInstance();
        // Ids 0x01, 0x04 and 0x06 are the data-rate, firmware-version and unique-ID requests built
        // by the writers in UartFramesTest, and each should arrive once. This wait looks up a
        // lower-case address while the asserts below use upper case, so lookup by address must
        // ignore case.
        waitFor("both sensors asked for data, version and unique ID", () ->
                a.requestsWithId(0x01) == 1 && a.requestsWithId(0x04) == 1 && a.requestsWithId(0x06) == 1
                        && b.requestsWithId(0x06) == 1 && peripherals.get().size() == 2
                        && peripherals.getItem("aa:bb:cc:00:00:02").uniqueID != null);
        // The unique ID is written as lower-case hex pairs joined by colons.
        assertEquals("0a:ab:12:34", peripherals.getItem("AA:BB:CC:00:00:01").uniqueID);
        // "F" comes from tapping girl when Amy was added; Ben was added without that tap and gets
        // "M".
        assertEquals("F", peripherals.getItem("AA:BB:CC:00:00:01").gender);
        assertEquals("M", peripherals.getItem("AA:BB:CC:00:00:02").gender);
        assertEquals("Jv1.2.", peripherals.getItem("AA:BB:CC:00:00:02").firmwareInfo
                .getFirmwareVersionString(FirmwareVersionType.AppVersion));
        waitFor("both pages named", () -> pageNames().contains("Amy") && pageNames().contains("Ben"));

        a.temperature = 35.25f;
        a.humidity = 55.5f;
        a.batteryAdc = 700;
        a.sendData();
        PeripheralManager pa = peripherals.getItem("AA:BB:CC:00:00:01");
        // The wait is on humidity, the value that must change from before; temperature and battery
        // are then asserted directly.
        waitFor("the readings", () -> pa.humidity == 55.5f);
        assertEquals(35.25f, pa.temperature, 0.001f);
        // An ADC value of 700 gives 32 %, the same result as the battery bytes 0x02BC = 700 in the
        // UartFramesTest reader frame.
        assertEquals(32, pa.batteryLevel);

        // a corrupted frame is dropped
        byte[] bad = SensorStandIn.frame(0x81, new byte[] {0, 0, 0x10, 0, 0, 0, 0x10, 0, 0, 0});
        // Bumping the last byte breaks the frame's checksum, so the frame must be dropped and
        // humidity must stay at 55.5.
        bad[bad.length - 1]++;
        a.notifyTx(bad);
        ShadowLooper.idleMainLooper();
        assertEquals(55.5f, pa.humidity, 0.001f);

        SettingsManager.getInstance().setIntProperty(SettingsManager.Settings.SensorDataRate, 10);
        // Changing the rate setting must send each sensor a second 0x01 request, one more than at
        // connection.
        waitFor("the new rate at both sensors", () -> a.requestsWithId(0x01) == 2 && b.requestsWithId(0x01) == 2);
        // Byte 3 of a data request holds its period in seconds, after the start byte, the length
        // and the id, so the new rate of 10 appears there.
        assertEquals(10, a.requests.get(a.requests.size() - 1)[3]);

        // remove Ben in the Edit tab
        SensorDeviceManager.getInstance().setCurrentIndex(1);
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(TabIDs.EditSensor.getValue());
        ShadowLooper.idleMainLooper();
        // The Edit tab acts on the current index, which was set to 1 above; that is Ben, the
        // second sensor added.
        main.findViewById(R.id.remove).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, peripherals.get().size());
        waitFor("Ben's page gone", () -> !pageNames().contains("Ben"));

        // the service stops, the process ends; a new one finds Amy's sensor again by its scan
        ble.destroy();
        // After the service is destroyed, the fresh process must read the remaining sensor back
        // from storage with both its given name and its Bluetooth name.
        TestSupport.newProcess();
        List<PeripheralManager> restarted = PeripheralsManager.getInstance().get();
        assertEquals(1, restarted.size());
        assertEquals("Amy", restarted.get(0).storedName);
        assertEquals("SD-A1", restarted.get(0).bluetoothName);
        // This time the service is built without an intent.
        Robolectric.buildService(bleService.class).create().startCommand(0, 1);
        // The count reaches three data requests to Amy's sensor: one at first connection, one
        // after the rate change and one at this reconnection.
        waitFor("the stored sensor reconnected", () -> a.requestsWithId(0x01) == 3);
        waitFor("its link", () -> restarted.get(0).getConnectionState() == SensorConnectionState.Connected);
    }

    @Test
    public void framesCutAcrossNotificationsAndUnknownIds() throws Exception {
        SensorStandIn a = new SensorStandIn("SD-A1", "AA:BB:CC:00:00:01");
        // connectTo links the sensor directly, without the scan screen; the version request shows
        // that the link is up.
        TestSupport.connectTo("AA:BB:CC:00:00:01", "SD-A1");
        waitFor("the link", () -> a.requestsWithId(0x04) == 1);
        PeripheralManager pm = PeripheralsManager.getInstance().getItem("AA:BB:CC:00:00:01");
        assertNotNull(pm);

        byte[] data = SensorStandIn.frame(0x81, new byte[] {0, 0, 0x0e, 0x10, 0, 0, (byte) 0xee, 0x48, 3, 0});
        byte[] unknown = SensorStandIn.frame(0x42, new byte[] {1, 2});
        // The byte stream holds one byte of noise, then a frame with an unknown id, then a data
        // frame, and it is sent as two notifications.
        byte[] stream = new byte[unknown.length + data.length + 1];
        stream[0] = 0x55;   // noise before a frame start
        System.arraycopy(unknown, 0, stream, 1, unknown.length);
        System.arraycopy(data, 0, stream, 1 + unknown.length, data.length);
        // These nine bytes end before the data frame does, as the next assert shows. The reader
        // must keep the partial bytes instead of taking a reading.
        a.notifyTx(Arrays.copyOfRange(stream, 0, 9));
        ShadowLooper.idleMainLooper();
        assertNotEquals(61f, pm.humidity, 0f);
        a.notifyTx(Arrays.copyOfRange(stream, 9, stream.length));
        // The rest of the bytes complete the data frame. Humidity 61 and temperature 36 can appear
        // only if the reader skipped both the noise and the unknown-id frame.
        waitFor("the frame's second half", () -> pm.humidity == 61f);
        assertEquals(36f, pm.temperature, 0.001f);
    }
}

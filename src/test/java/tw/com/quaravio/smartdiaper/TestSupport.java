package tw.com.quaravio.smartdiaper;

import static org.junit.Assert.fail;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import tw.com.quaravio.smartdiaper.bt.PeripheralsManager;
import tw.com.quaravio.smartdiaper.data.local.SensorDeviceManager;
import tw.com.quaravio.smartdiaper.data.local.model.LocationManager;
import tw.com.quaravio.smartdiaper.data.local.model.RxBleClientSingleton;
import tw.com.quaravio.smartdiaper.event.InAppMessageID;
import tw.com.quaravio.smartdiaper.ui.status.StatusFragment;
import tw.com.quaravio.smartdiaper.ui.status.StatusPageFragment;
import tw.com.quaravio.smartdiaper.util.EventsManager;
import tw.com.quaravio.smartdiaper.util.SettingsManager;

/** Test helpers: a fresh process's singletons, and waiting for work on other threads. */
public final class TestSupport {
    /** Drops the app's singletons, as a new process would start without them. */
    public static void newProcess() throws Exception {
        for (Class<?> c : new Class<?>[] {SensorDeviceManager.class, SettingsManager.class, EventsManager.class,
                PeripheralsManager.class, RxBleClientSingleton.class, LocationManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Field versionChecks = StatusFragment.class.getDeclaredField("newVersionCheckCount");
        versionChecks.setAccessible(true);
        versionChecks.set(null, 0);
    }

    /** What the scan sends when it sees a sensor the app holds: the app connects to it. */
    public static void connectTo(String address, String btName) {
        Intent connect = new Intent(String.valueOf(InAppMessageID.BLEConnectToPeripheralNotification));
        connect.putExtra("UUID", address);
        connect.putExtra("NAME", btName);
        RuntimeEnvironment.getApplication().sendBroadcast(connect);
        ShadowLooper.idleMainLooper();
    }

    /** The status pages that have a view: the Status tab holds them. */
    public static List<StatusPageFragment> statusPages(FragmentActivity activity) {
        List<StatusPageFragment> pages = new ArrayList<>();
        for (Fragment tab : activity.getSupportFragmentManager().getFragments())
            if (tab instanceof StatusFragment)
                for (Fragment f : tab.getChildFragmentManager().getFragments())
                    if (f instanceof StatusPageFragment && f.getView() != null) pages.add((StatusPageFragment) f);
        return pages;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}

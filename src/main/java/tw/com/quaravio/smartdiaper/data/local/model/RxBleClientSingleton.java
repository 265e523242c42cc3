/*
 * Owns one lazily created RxBleClient and runs BLE scans in bursts on the main thread's Handler.
 * scanPeriodically posts periodicScan, which starts a scan when none is running, schedules
 * stopScan after SCAN_WINDOW_MS and re-posts itself every SCAN_PERIOD_MS. Before starting
 * anything, scanForDevices drops any pending stop and disposes the current scan. Each result is
 * moved to the main thread and handed to onDeviceFound. That method broadcasts the device and asks
 * for a reconnect when the sensor is stored and its state is Disconnected.
 */
package tw.com.quaravio.smartdiaper.data.local.model;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import java.util.UUID;

import io.reactivex.disposables.Disposable;
import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.bt.PeripheralsManager;
import tw.com.quaravio.smartdiaper.event.InAppMessageID;

/**
 * The app's one RxAndroidBle client and its scanning. Every sensor seen is announced with
 * UIDeviceAddedNotification (UUID = address, NAME); a stored one that has no link is reconnected
 * with BLEConnectToPeripheralNotification.
 */
public class RxBleClientSingleton
{
    static final String TAG = "RxBleClientSingleton";
    public static final UUID UART_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID UART_RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");  // app -> sensor
    public static final UUID UART_TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");  // sensor -> app
    /**
     * With these two values a scan starts once a minute and lasts 10 s, so the radio scans about a
     * sixth of the time.
     */
    static final int SCAN_PERIOD_MS = 60 * 1000;
    static final int SCAN_WINDOW_MS = 10 * 1000;

    private static RxBleClientSingleton instance;
    private RxBleClient client;
    private Disposable scanDisposable;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can cancel exactly the pending stop.
     */
    private final Runnable stopScan = () -> scanForDevices(false);
    private final Runnable periodicScan = new Runnable()
    {
        @Override
        public void run()
        {
            // A scan that is already running when the tick fires is left alone and gets no stop
            // posted, so it runs until something else stops it. For example, a tick at 0 s scans
            // until 10 s and the next tick comes at 60 s.
            if (!isScanning())
            {
                scanForDevices(true);
                handler.postDelayed(stopScan, SCAN_WINDOW_MS);
            }
            handler.postDelayed(this, SCAN_PERIOD_MS);
        }
    };

    /**
     * Synchronized so that two threads calling at the same moment still share a single instance.
     */
    public static synchronized RxBleClientSingleton getInstance()
    {
        if (instance == null)
            instance = new RxBleClientSingleton();
        return instance;
    }

    public synchronized RxBleClient getClient()
    {
        if (client == null)
            client = RxBleClient.create(DiaperApplication.getInstance());
        return client;
    }

    public boolean isScanning()
    {
        // Null after scanForDevices(false) and before the first scan, so both count as not
        // scanning.
        return scanDisposable != null && !scanDisposable.isDisposed();
    }

    public void scanForDevices(boolean enable)
    {
        // Cancelling the old stop first keeps it from cutting a new scan short. For example, a
        // scan restarted by periodicScan at 8 s would otherwise end at 10 s instead of 18 s.
        handler.removeCallbacks(stopScan);
        if (scanDisposable != null)
            scanDisposable.dispose();
        scanDisposable = null;
        if (!enable)
            return;
        // Default settings and no filter, so every advertising device is reported. Results arrive
        // off the main thread and are re-posted to the handler so onDeviceFound always runs on the
        // main thread.
        scanDisposable = getClient().scanBleDevices(new ScanSettings.Builder().build())
                .subscribe(result -> handler.post(() -> onDeviceFound(result)),
                        error -> Log.e(TAG, "scan failed", error));
    }

    /**
     * A scan window of 10 s every minute, so stored sensors come back when they are in reach.
     */
    public void scanPeriodically()
    {
        // Removing first means that calling this twice still leaves a single chain of ticks
        // instead of two.
        handler.removeCallbacks(periodicScan);
        handler.post(periodicScan);
    }

    public void stopScanPeriodically()
    {
        handler.removeCallbacks(periodicScan);
    }

    private void onDeviceFound(ScanResult result)
    {
        // The name is taken from the device, or else from the advertisement; devices with neither
        // are ignored entirely.
        String name = result.getBleDevice().getName();
        if (name == null)
            name = result.getScanRecord().getDeviceName();
        if (name == null)
            return;
        String address = result.getBleDevice().getMacAddress();
        Intent found = new Intent(String.valueOf(InAppMessageID.UIDeviceAddedNotification));
        found.putExtra("UUID", address);
        found.putExtra("NAME", name);
        DiaperApplication.sendInAppBroadcast(found);

        // Every "OTA" is removed from the name before the lookup, so a name that differs from a
        // stored one only by that text still finds it.
        PeripheralManager pm = PeripheralsManager.getInstance().getItemByBTName(name.replace("OTA", ""));
        // Only the Disconnected state triggers a request, so a sensor seen again while it is
        // Connecting or Connected gets no second connect.
        if (pm != null && pm.getConnectionState() == SensorConnectionState.Disconnected)
        {
            Intent connect = new Intent(String.valueOf(InAppMessageID.BLEConnectToPeripheralNotification));
            connect.putExtra("UUID", address);
            connect.putExtra("NAME", name);
            DiaperApplication.sendInAppBroadcast(connect);
        }
    }
}

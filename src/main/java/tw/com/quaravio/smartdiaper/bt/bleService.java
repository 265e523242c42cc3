/*
 * Runs a sticky foreground service that starts Bluetooth LE scanning and a UART helper once, shows
 * an ongoing status notification, and routes app broadcasts and firmware-update (DFU) callbacks to
 * per-sensor PeripheralManager objects held by PeripheralsManager. The broadcast receiver and the
 * DFU progress listener are registered on the first onStartCommand and unregistered in onDestroy.
 * The receiver handles settings and location updates for every peripheral, connects newly found
 * devices by Bluetooth name, and for other actions looks up one peripheral by its "UUID" extra to
 * change thresholds, log events, persist data or schedule reminders. Reminder alarms are
 * AlarmManager broadcasts to NotificationsManager whose request code comes from the peripheral's
 * Bluetooth name and the alarm ID, so cancelling rebuilds a matching PendingIntent. In-process
 * clients reach the instance through LocalBinder.
 */
package tw.com.quaravio.smartdiaper.bt;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Date;
import java.util.Random;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.R;
import tw.com.quaravio.smartdiaper.bt.firmware.FirmwareUpdateStatus;
import tw.com.quaravio.smartdiaper.data.local.model.LocationManager;
import tw.com.quaravio.smartdiaper.data.local.model.PeripheralManager;
import tw.com.quaravio.smartdiaper.data.local.model.PeripheralsDataStorageManager;
import tw.com.quaravio.smartdiaper.data.local.model.RxBleClientSingleton;
import tw.com.quaravio.smartdiaper.data.local.model.SensorConnectionState;
import tw.com.quaravio.smartdiaper.event.InAppMessageID;
import tw.com.quaravio.smartdiaper.ui.main.MainActivity;
import tw.com.quaravio.smartdiaper.util.AlarmType;
import tw.com.quaravio.smartdiaper.util.EventsManager;
import tw.com.quaravio.smartdiaper.util.NotificationsManager;
import tw.com.quaravio.smartdiaper.util.SettingsManager;

public class bleService extends Service
{
    /**
     * Log tag shared by the service, the inner receiver and the DFU listener.
     */
    String TAG = "bleService";
    /**
     * Passed to startForeground; stopForeground(true) in onDestroy removes this same notification.
     */
    public final int NOTIFICATION_ID_FOREGROUND_SERVICE = 100;

    /**
     * Created once, during the first start, and public so bound clients can reach it; onDestroy
     * stops Bluetooth through it.
     */
    public BluetoothLeUart uart;
    /**
     * Only ever set to true, and only after the first start, so a fresh service instance runs the
     * full setup once.
     */
    Boolean isStarted = false;   // holds true if the BLE and foreground service was already started

    public bleService()
    {
        super();
    }
    @Override
    public void onCreate()
    {
        super.onCreate();

    }

    /**
     * Set up events handler here, useful to prevent multiple receivers
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Android calls onStartCommand for every startService request; without this guard the
        // receiver would be registered again and each broadcast would be handled more than once.
        if (!isStarted)
        {
            super.onStartCommand(intent, flags, startId);
            IntentFilter filter = new IntentFilter();

            // Action strings are the enum constant names produced by String.valueOf, so senders
            // must build the same string for the receiver to match.
            filter.addAction(String.valueOf(InAppMessageID.PeripheralsDataChangeNotification));
            filter.addAction(String.valueOf(InAppMessageID.PeripheralsResetThresholdNotification));
            filter.addAction(String.valueOf(InAppMessageID.DiaperChangeNotification));
            filter.addAction(String.valueOf(InAppMessageID.BLEConnectToPeripheralNotification));
            filter.addAction(String.valueOf(InAppMessageID.PeripheralRemoveNotification));
            filter.addAction(String.valueOf(InAppMessageID.UIAlarmTriggerUpdateNotification));
            filter.addAction(String.valueOf(InAppMessageID.DisplayDebugStatsRequestNotification));
            filter.addAction(String.valueOf(InAppMessageID.LocationUpdatedNotification));
            filter.addAction(String.valueOf(InAppMessageID.AlertTooEarlyNotification));
            filter.addAction(String.valueOf(InAppMessageID.AlertTooLateNotification));
            filter.addAction(String.valueOf(InAppMessageID.SettingChangedNotification));
            // Broadcast actions of the Nordic DFU library; progress callbacks also reach
            // mDfuProgressListener, which is registered separately below.
            filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
            filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
            filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");

            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; the receiver goes
            // on the base context, which is also the context onDestroy unregisters it from.
            ContextCompat.registerReceiver(getBaseContext(), mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

            DfuServiceListenerHelper.registerProgressListener(getBaseContext(), mDfuProgressListener);

            Log.i(TAG, "onStartCommand: entered!");

            // Asks for a location fix up front; the later LocationUpdatedNotification is forwarded
            // to every peripheral's comfort-level manager by the receiver.
            LocationManager.sharedInstance().requestCurrentLocation();

            isStarted = true; // prevent re-call of oncreateevent when returning to foreground

            uart = new BluetoothLeUart(getApplicationContext());

            // Starts the periodic BLE scan through the shared Rx client.
            RxBleClientSingleton.getInstance().scanPeriodically();

            PeripheralsManager.getInstance();    // trigger singleton creation

            // Show an ongoing notification and run as a foreground service
            final Intent launchIntent = new Intent(this, MainActivity.class);
            launchIntent.removeExtra("UUID");
            // NEW_TASK plus CLEAR_TASK means tapping the notification replaces any existing task
            // with a fresh MainActivity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // request code 99 is used for the main notification
            PendingIntent pendingIntent = null;
            // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
            // added there; FLAG_UPDATE_CURRENT makes a PendingIntent with the same request code
            // take the new intent's extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                pendingIntent = PendingIntent.getActivity(this, 99, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            else
                pendingIntent = PendingIntent.getActivity(this, 99, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = null;
            // From Android 8 a notification needs a channel; the channel is created on each first
            // start, and creating one with an existing ID only updates its name and description.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel channel = new NotificationChannel("tw.com.quaravio.smartdiaper",
                        getString(R.string.android_status_bar_notification_title),
                        NotificationManager.IMPORTANCE_LOW); /* Low importance to prevent notification sound */
                channel.setDescription("Bluetooth-Low-Energy Service for async diaper sensor data");
                channel.enableLights(true);
                channel.enableVibration(true);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(channel);

                notification = new Notification.Builder(this, "tw.com.quaravio.smartdiaper")
                        .setContentTitle(getString(R.string.android_status_bar_notification_title))
                        .setTicker(getString(R.string.android_status_bar_notification_title))
                        .setContentText(getString(R.string.running_click_to_open))
                        .setSmallIcon(R.drawable.ic_action_happy_face)
                        .setColor(getResources().getColor(R.color.colorPrimary))
                        .setContentIntent(pendingIntent)
                        .setOngoing(true).build();
            }
            else
            {
                // Before Android 8 there are no channels, so the compat builder is used without a
                // channel ID.
                notification = new NotificationCompat.Builder(this)
                        .setContentTitle(getString(R.string.android_status_bar_notification_title))
                        .setTicker(getString(R.string.android_status_bar_notification_title))
                        .setContentText(getString(R.string.running_click_to_open))
                        .setSmallIcon(R.drawable.ic_action_happy_face)
                        .setColor(getResources().getColor(R.color.colorPrimary))
                        .setContentIntent(pendingIntent)
                        .setOngoing(true).build();
            }

            // Promoting the service to foreground with the ongoing notification makes the system
            // much less likely to stop it while it scans and stays connected.
            startForeground(NOTIFICATION_ID_FOREGROUND_SERVICE, notification);
        }

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent; that new instance starts with
        // isStarted false, so setup runs again.
        return START_STICKY;
    }


    @Override
    public void onDestroy()
    {
        // Teardown runs in reverse order of setup: remove the notification, stop Bluetooth,
        // disconnect all peripherals, then drop the receiver and DFU listener before the base
        // class finishes.
        stopForeground(true);
        uart.stopBluetooth();
        PeripheralsManager.getInstance().DisconnectAll();
        getBaseContext().unregisterReceiver(mReceiver);
        DfuServiceListenerHelper.unregisterProgressListener(getBaseContext(), mDfuProgressListener);
        super.onDestroy();
    }

    /**
     * The same LocalBinder is handed to every client in onBind.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Random number generator
     */
    private final Random mGenerator = new Random();

    /**
     * Schedules one reminder for a peripheral: a one-shot RTC_WAKEUP alarm delaySecondsFromNow
     * seconds ahead that broadcasts to NotificationsManager with type, NAME, UUID and ALARM_ID
     * extras. If the MAC address matches no peripheral, nothing is scheduled.
     */
    private void setWetDiaperAlarm(String macAddress, int delaySecondsFromNow, int alarmID)
    {
        PeripheralManager pm = PeripheralsManager.getInstance().getItem(macAddress);
        if (pm == null)
        {
            Log.e("bleService", "sendDisconnectNotification: Cannot find matching peripheral, aborting notification!");
            return;
        }

        Intent notificationsIntent = new Intent(this, NotificationsManager.class);
        notificationsIntent.putExtra("type", "wetdiaper");
        notificationsIntent.putExtra("NAME", pm.storedName);
        notificationsIntent.putExtra("UUID", pm.macAddress);
        notificationsIntent.putExtra("ALARM_ID", alarmID);
        // The request code is derived from the Bluetooth name and the alarm ID, so each peripheral
        // and reminder pair gets its own PendingIntent; setting the same pair again replaces its
        // earlier alarm instead of adding another.
        int mid = PeripheralManager.getNotificationMIDfromBTName(pm.bluetoothName, alarmID);
        PendingIntent pendingNotificationIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingNotificationIntent = PendingIntent.getBroadcast(this, mid, notificationsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            pendingNotificationIntent = PendingIntent.getBroadcast(this, mid, notificationsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Log.e("bleService", "### setWetDiaperAlarm: mid = " + mid);

        // The delay is converted from seconds to milliseconds; for a 30 minute setting, 1800 s
        // becomes 1,800,000 ms added to the current time.
        long millis = System.currentTimeMillis() + delaySecondsFromNow * 1000;
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // From Android 4.4 AlarmManager.set is inexact, so the system may deliver the reminder
        // somewhat later than the requested time.
        am.set(AlarmManager.RTC_WAKEUP, millis, pendingNotificationIntent);


    }

    /**
     * Static so code outside the service can cancel a reminder; it uses the application instance
     * as its context because there may be no service instance to hand.
     */
    public static void cancelWetDiaperAlarm(String macAddress, int alarmID)
    {
        PeripheralManager pm = PeripheralsManager.getInstance().getItem(macAddress);
        if (pm == null)
        {
            Log.e("bleService", "cancelWetDiaperAlarm: Cannot find matching peripheral, aborting notification!");
            return;
        }

        // No extras are added because Intent.filterEquals ignores extras; the same target
        // component plus the request code below is enough to match the PendingIntent set in
        // setWetDiaperAlarm.
        Intent notificationsIntent = new Intent(DiaperApplication.getInstance(), NotificationsManager.class);
        // Must produce the same code as setWetDiaperAlarm, which means the peripheral's Bluetooth
        // name must not have changed between setting and cancelling.
        int mid = PeripheralManager.getNotificationMIDfromBTName(pm.bluetoothName, alarmID);
        PendingIntent pendingNotificationIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingNotificationIntent = PendingIntent.getBroadcast(DiaperApplication.getInstance(), mid, notificationsIntent, PendingIntent.FLAG_IMMUTABLE);
        else
            pendingNotificationIntent = PendingIntent.getBroadcast(DiaperApplication.getInstance(), mid, notificationsIntent, 0);
        AlarmManager am = (AlarmManager)DiaperApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
        // Removes any alarm registered with a matching PendingIntent and does nothing if none is
        // pending.
        am.cancel(pendingNotificationIntent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /**
     * Broadcast Receiver for all events our app would be interested in
     */
    protected final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            Log.e(TAG, "onReceive: intent " + intent.getAction());
            String name;

            // Settings and location updates apply to every peripheral and are handled before the
            // UUID check, so these broadcasts need no UUID extra.
            if (String.valueOf(InAppMessageID.SettingChangedNotification).equals(intent.getAction()))
            {
                Log.d(TAG, "onReceive: SettingChangedNotification " + intent.getStringExtra("ID"));
                // Only a change of the SensorDataRate setting acts here: each known peripheral
                // resends its data frequency over UART, and every other setting ID is ignored.
                if (SettingsManager.Settings.SensorDataRate.toString().equals(intent.getStringExtra("ID")))
                {
                    for (PeripheralManager pm : PeripheralsManager.getInstance().get())
                        pm.sendDataFrequencyUARTRequest();
                }
                return;
            }

            if (String.valueOf(InAppMessageID.LocationUpdatedNotification).equals(intent.getAction()))
            {
                for (PeripheralManager pm: PeripheralsManager.getInstance().get())
                    pm.diaperComfortLevelManager.locationInfoUpdated();
                return;
            }

            // Every remaining action needs a UUID: for the connect action it is the discovered
            // Bluetooth address, for the others it is the ID that getItem looks up.
            final String uuid = intent.getStringExtra("UUID");
            if (uuid == null)
            {
                Log.e(TAG, "onReceive: Unable to process intent received with null UUID. Did you add UUID to the Intent?");
                return;
            }

            if (String.valueOf(InAppMessageID.BLEConnectToPeripheralNotification).equals(intent.getAction()))
            {
                // We receive this notification from the onDeviceFound event handler
                String btAddress = intent.getStringExtra("UUID");
                String btName = intent.getStringExtra("NAME");

                Log.i(TAG, "Found device : " + btAddress);

                if (btName == null)
                    return;

                // Every "OTA" substring is removed, so the name is both matched and stored without
                // it.
                btName = btName.replace("OTA", "");

                // Data arrived, find matching device
                PeripheralManager pm = PeripheralsManager.getInstance().getItemByBTName(btName);
                if (pm == null)
                {
                    // No stored peripheral with this name, create a new one
                    pm = new PeripheralManager(btAddress);
                    pm.addedAt = new Date();
                    Log.i(TAG, "onReceive: Date changed to" + pm.addedAt);
                    pm.ageSetTimeStamp = new Date();
                }

                if (pm != null)
                {
                    // Peripheral MAC is not the MAC we want to connect to?
                    // Disconnect and connect to the peripheral we discovered
                    if (!pm.macAddress.toUpperCase().equals(btAddress.toUpperCase()))
                    {
                        Log.i(TAG, "onReceive: disconnecting " + uuid + " to make way for " + pm.macAddress + "to connect");
                        pm.Disconnect();
                    }
                    pm.macAddress = btAddress; // useful in case peripheral was not discovered before but mac actually matches
                    pm.bluetoothName = btName; // just in case it wasn't set
                    // "UNKNOWN" is treated as the placeholder name and is replaced by the
                    // Bluetooth name; a name the user has set is kept.
                    if (pm.storedName.equals("UNKNOWN"))
                        pm.storedName = btName; // just in case it wasn't set
                }
                else
                {
                    // No peripheral found for the peripheral we discovered
                    Log.i(TAG, "onDeviceFound: no periphmanager found");
                }

                // Connect to peripheral that was just discovered
                Log.i(TAG, "RxBleConnect-device: " + pm.macAddress);
                // Connects first and then stores the peripheral in the manager, so a newly created
                // one is registered under its current address and name.
                pm.RxBleConnect();
                PeripheralsManager.getInstance().setByPeripheralManagerID(pm);

            }
            else
            {
                PeripheralManager pm = PeripheralsManager.getInstance().getItem(uuid); // this UUID is the PeripheralManager.ID
                if (pm == null)
                {
                    Log.e(TAG, "onReceive: search for UUID " + uuid + "returned no result!");
                    return;
                }

                if (String.valueOf(InAppMessageID.PeripheralsDataChangeNotification).equals(intent.getAction()))
                {
                    if (pm == null)
                    {
                        Log.e(TAG, "onReceive: aborting message processing, no peripheral for uuid " + uuid);
                        return;
                    }

                    // Missing AGE or THRESHOLD_WEIGHT extras read as 0, so a sender that leaves
                    // them out changes the age or threshold to 0.
                    name = intent.getStringExtra("NAME");
                    int age = intent.getIntExtra("AGE", 0);
                    String gender = intent.getStringExtra("GENDER");
                    int lastSetParam = intent.getIntExtra("THRESHOLD_WEIGHT", 0);

                    // The comparison uses the stored age and gender before they are overwritten
                    // below, so the statistical training parameters are reset only when one of
                    // them really changed.
                    if (age != pm.ageInMonths || !gender.equals(pm.gender))
                        pm.diaperComfortLevelManager.setStatTrainingParams(pm.macAddress, age, gender); // set/reset statistical training parameters

                    // An age change records when it happened and keeps the entered age as the
                    // original age.
                    if (age != pm.ageInMonths)
                    {
                        pm.ageSetTimeStamp = new Date(); // track when the age was last set
                        pm.originalAgeInMonths = age;
                    }
                    pm.storedName = name;
                    pm.ageInMonths = age;
                    pm.gender = gender;


                    // The threshold is written and a user-reset event logged only when the value
                    // differs, so resending the same data adds no event.
                    if (lastSetParam != pm.diaperComfortLevelManager.getThresholdWeight())
                    {
                        pm.diaperComfortLevelManager.setThresholdWeight(lastSetParam);
                        EventsManager.getInstance().addEvent(pm, EventsManager.EventType.USER_RESET_SETTINGS_LEVEL); // log the settings level change
                    }
                    // Data is written to disk before the sensor-value notification is sent.
                    PeripheralsDataStorageManager.storePeripheralData(pm); // write data to disk
                    pm.sendSensorValueNotification();
                }
                else if (String.valueOf(InAppMessageID.PeripheralRemoveNotification).equals(intent.getAction()))
                {
                    // Alarms are cancelled while the peripheral is still registered, because
                    // cancelWetDiaperAlarm looks it up by this ID to derive each request code; all
                    // three reminder slots are cleared before removal.
                    Log.e(TAG, "onReceive: removing peripheral with uuid " + uuid);
                    pm.cancelDisconnectNotification();
                    cancelWetDiaperAlarm(uuid, AlarmType.DiaperAlarmReminder1.getValue());
                    cancelWetDiaperAlarm(uuid, AlarmType.DiaperAlarmReminder2.getValue());
                    cancelWetDiaperAlarm(uuid, AlarmType.DiaperAlarmReminder3.getValue());
                    PeripheralsManager.getInstance().remove(uuid);
                }
                else if (String.valueOf(InAppMessageID.PeripheralsResetThresholdNotification).equals(intent.getAction()))
                {
                    if (pm == null)
                    {
                        Log.e(TAG, "onReceive: aborting message processing, no peripheral for uuid " + uuid);
                        return;
                    }

                    // Resets thresholds and the re-baseline count in memory only; unlike a diaper
                    // change, nothing is written to disk here.
                    pm.diaperComfortLevelManager.resetThresholdValues();
                    pm.diaperComfortLevelManager.resetReBaselineCount();
                    pm.sendSensorValueNotification();
                }
                else if (String.valueOf(InAppMessageID.AlertTooEarlyNotification).equals(intent.getAction()))
                {
                    // The boolean selects the direction: false for an alarm the user judged too
                    // early, true for one judged too late.
                    pm.diaperComfortLevelManager.modifyLevelSettingsThresholds(false);
                    EventsManager.getInstance().addEvent(pm, EventsManager.EventType.ALARM_WAS_TOO_EARLY); // log the user feedback
                    //note: do not reset the diaper, reset the lastSoilageTime.

                    pm.lastSoilageTime = new Date(0);
                    pm.sendSensorValueNotification();
                }
                else if (String.valueOf(InAppMessageID.AlertTooLateNotification).equals(intent.getAction()))
                {
                    pm.diaperComfortLevelManager.modifyLevelSettingsThresholds(true);
                    EventsManager.getInstance().addEvent(pm, EventsManager.EventType.ALARM_WAS_TOO_LATE); // log the user feedback
                    pm.sendSensorValueNotification();
                }
                else if (String.valueOf(InAppMessageID.DiaperChangeNotification).equals(intent.getAction()))
                {
                    if (pm == null)
                    {
                        Log.e(TAG, "onReceive: aborting message processing, no peripheral for uuid " + uuid);
                        return;
                    }
                    // The change is added to history first, then thresholds and temperature
                    // averages are reset, the soilage time cleared, the peripheral stored back in
                    // the manager and written to disk.
                    EventsManager.getInstance().addDiaperChangedEvent(pm); // add to history
                    pm.diaperComfortLevelManager.resetThresholdValues();
                    pm.diaperComfortLevelManager.resetAverageTemperatureData();
                    pm.lastSoilageTime = new Date(0); // reset soilage time
                    PeripheralsManager.getInstance().setByPeripheralManagerID(pm);
                    PeripheralsDataStorageManager.storePeripheralData(pm); // write data to disk (because threshold changed)
                    pm.sendSensorValueNotification();
                }
                else if (String.valueOf(InAppMessageID.UIAlarmTriggerUpdateNotification).equals(intent.getAction()))
                {
                    // Since the user interacted with the app, reschedule the reminder alarms
                    if (intent.getStringExtra("ACTION").equals("RESET"))
                    {
                        // The setting is in minutes and is converted to seconds; with 30 minutes
                        // the three reminders fall at 1800, 3600 and 5400 seconds from now, each
                        // in its own alarm slot so they do not replace one another.
                        int timeBetweenReminders = SettingsManager.getInstance().getIntProperty(SettingsManager.Settings.TimeBetweenReminders) * 60;
                        setWetDiaperAlarm(pm.macAddress, timeBetweenReminders * 1, AlarmType.DiaperAlarmReminder1.getValue());
                        setWetDiaperAlarm(pm.macAddress, timeBetweenReminders * 2, AlarmType.DiaperAlarmReminder2.getValue());
                        setWetDiaperAlarm(pm.macAddress, timeBetweenReminders * 3, AlarmType.DiaperAlarmReminder3.getValue());
                    }
                }
                else if (String.valueOf(InAppMessageID.DisplayDebugStatsRequestNotification).equals(intent.getAction()))
                {
                    // Replies with a separate response broadcast carrying the algorithm info as
                    // MSG, keyed by the peripheral's MAC address rather than the UUID that was
                    // received.
                    String algoinfo = pm.diaperComfortLevelManager.getAlgoInfo();

                    Intent i = new Intent(String.valueOf(InAppMessageID.DisplayDebugStatsResponseNotification));
                    i.putExtra("MSG", algoinfo);
                    i.putExtra("UUID", pm.macAddress);
                    DiaperApplication.getInstance().sendBroadcast(i);
                }
            }
        }
    };

    /**
     * DFU-specific progress listener (not data-specific)
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter()
    {
        @Override
        public void onDeviceConnecting(final String deviceAddress)
        {
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress)
        {
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress)
        {
            Log.d(TAG, "onDfuProcessStarting: ");
            // The DFU library reports a device address, which is looked up with the same getItem
            // used for peripheral IDs; unknown addresses are logged and ignored.
            PeripheralManager pm = PeripheralsManager.getInstance().getItem(deviceAddress);
            if (pm == null)
            {
                Log.e(TAG, "onDfuProcessStarting: no peripheral found with address " + deviceAddress);
                return;
            }
            // Marks the peripheral as updating so other code can see the firmware update in
            // progress.
            pm.dfuStatus = FirmwareUpdateStatus.Updating;
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress)
        {
            Log.d(TAG, "onEnablingDfuMode: ");
        }

        @Override
        public void onDfuCompleted(final String deviceAddress)
        {
            Log.d(TAG, "onDfuCompleted");

            PeripheralManager pm = PeripheralsManager.getInstance().getItem(deviceAddress);
            if (pm == null)
            {
                Log.e(TAG, "onDfuCompleted: no peripheral found with address " + deviceAddress);
                return;
            }
            // Completion, abort and error all apply the same reset: update status back to
            // NotStarted and the connection marked Disconnected.
            pm.dfuStatus = FirmwareUpdateStatus.NotStarted;
            pm.setConnectionState(SensorConnectionState.Disconnected);
        }

        @Override
        public void onDfuAborted(final String deviceAddress)
        {
            final String dfuAddress = deviceAddress;

            // The abort handling runs 200 ms later on the looper of the thread that delivered the
            // callback. It cancels the DFU notification and then resets the peripheral.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.e(TAG, "run: dfu aborted for " + dfuAddress);
                    NotificationManager manager = (NotificationManager) DiaperApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                    // Removes the notification the DFU library shows under its own notification
                    // ID, which would otherwise remain after the abort.
                    manager.cancel(DfuBaseService.NOTIFICATION_ID);

                    PeripheralManager pm = PeripheralsManager.getInstance().getItem(dfuAddress);
                    if (pm == null)
                    {
                        Log.e(TAG, "onDfuAborted: no peripheral found with address " + deviceAddress);
                        return;
                    }
                    pm.dfuStatus = FirmwareUpdateStatus.NotStarted;
                    pm.setConnectionState(SensorConnectionState.Disconnected);
                }
            }, 200);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal)
        {
            // Progress is only logged; no peripheral state changes while the update runs.
            Log.d(TAG, "onProgressChanged: percent changed to: " + percent);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress)
        {
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message)
        {
            // Any DFU error resets the peripheral the same way as completion and abort.
            Log.d(TAG, "onProgressChanged: ERROR: " + message);
            PeripheralManager pm = PeripheralsManager.getInstance().getItem(deviceAddress);
            if (pm == null)
            {
                Log.e(TAG, "onError: no peripheral found with address " + deviceAddress);
                return;
            }
            pm.dfuStatus = FirmwareUpdateStatus.NotStarted;
            pm.setConnectionState(SensorConnectionState.Disconnected);
        }
    };

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder
    {
        /**
         * Returns the outer service instance, which only works because clients bind from the same
         * process.
         */
        public bleService getService()
        {
            // Return this instance of bleService so clients can call public methods
            return bleService.this;
        }
    }
}

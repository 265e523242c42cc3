/*
 * Models one sensor: its stored profile, its RxAndroidBle UART link, its latest readings and its
 * alarms. RxBleConnect opens the link and posts every received byte array and link error to the
 * main looper. onBytesReceived reassembles those bytes into frames and passes each checksum-valid
 * message to handleMessage. A sensor data report goes through onReading into
 * DiaperComfortLevelManager, which may raise the wet-diaper alarm. Every connection state change
 * goes through setConnectionState, which updates the comfort manager, the stored connected list
 * and the screens together.
 */
package tw.com.quaravio.smartdiaper.data.local.model;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.polidea.rxandroidble2.RxBleConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.R;
import tw.com.quaravio.smartdiaper.bt.UARTMessaging.UARTFirmwareVersionRequestMessageWriter;
import tw.com.quaravio.smartdiaper.bt.UARTMessaging.UARTFirmwareVersionResponseMsgReader;
import tw.com.quaravio.smartdiaper.bt.UARTMessaging.UARTMessageID;
import tw.com.quaravio.smartdiaper.bt.UARTMessaging.UARTMsgReader;
import tw.com.quaravio.smartdiaper.bt.UARTMessaging.UARTMsgWriter;
import tw.com.quaravio.smartdiaper.bt.UARTMessaging.UARTSensorDataAndBatteryMsgReader;
import tw.com.quaravio.smartdiaper.bt.UARTMessaging.UARTSensorDataRequestMessageWriter;
import tw.com.quaravio.smartdiaper.bt.UARTMessaging.UARTSensorUniqueIDRequestMessageWriter;
import tw.com.quaravio.smartdiaper.bt.UARTMessaging.UARTSensorUniqueIDResponseMsgReader;
import tw.com.quaravio.smartdiaper.bt.firmware.FirmwareInfo;
import tw.com.quaravio.smartdiaper.bt.firmware.FirmwareUpdateStatus;
import tw.com.quaravio.smartdiaper.bt.firmware.FirmwareVersionType;
import tw.com.quaravio.smartdiaper.event.InAppMessageID;
import tw.com.quaravio.smartdiaper.presenter.StatusLevel;
import tw.com.quaravio.smartdiaper.util.AlarmType;
import tw.com.quaravio.smartdiaper.util.EventsManager;
import tw.com.quaravio.smartdiaper.util.NotificationsManager;
import tw.com.quaravio.smartdiaper.util.SettingsManager;
import tw.com.quaravio.smartdiaper.util.TinyDB;

/**
 * One sensor: what is stored of it, its UART link over RxAndroidBle, its latest readings, its
 * comfort level and its alarms. Its ID is macAddress.
 */
public class PeripheralManager
{
    static final String TAG = "PeripheralManager";
    /**
     * This TinyDB key holds the lower-cased addresses of the sensors currently connected.
     */
    public static final String CONNECTED_LIST = "tinydb_ble_connected_device_address";

    public String macAddress;
    public String bluetoothName = "UNKNOWN";
    public String storedName = "UNKNOWN";
    public Date addedAt = new Date();
    public Date ageSetTimeStamp = new Date();
    /**
     * With the defaults of 6 months and "M", DiaperComfortLevelManager uses its 6-to-17-month
     * thresholds with no girl offset.
     */
    public int ageInMonths = 6;
    public int originalAgeInMonths = 6;
    public String gender = "M";
    /**
     * The epoch value 0 means no wet alarm has fired; onReading raises the alarm only while this
     * is still 0.
     */
    public Date lastSoilageTime = new Date(0);
    public FirmwareUpdateStatus dfuStatus = FirmwareUpdateStatus.NotStarted;
    public DiaperComfortLevelManager diaperComfortLevelManager = new DiaperComfortLevelManager();
    public FirmwareInfo firmwareInfo = new FirmwareInfo();

    public float temperature;
    public float humidity;
    public int batteryLevel;
    public String uniqueID;
    /**
     * Change this only through setConnectionState, so the stored list and the broadcasts stay in
     * step with it.
     */
    private SensorConnectionState connectionState = SensorConnectionState.Disconnected;

    /**
     * This is non-null and not disposed while a link is up or being set up; RxBleConnect relies on
     * that to avoid connecting twice.
     */
    private Disposable connectionDisposable;
    /**
     * This is set once the notifications are set up and cleared when the link ends; while it is
     * null, no request can be written.
     */
    private RxBleConnection rxBleConnection;
    /**
     * This buffer carries the bytes of a partial frame from one notification to the next.
     */
    private final ByteArrayOutputStream rxBuffer = new ByteArrayOutputStream();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PeripheralManager(String macAddress)
    {
        this.macAddress = macAddress;
    }

    /**
     * Notification id of one peripheral's alarm slot (AlarmType value).
     */
    public static int getNotificationMIDfromBTName(String btName, int alarmID)
    {
        // The hash is masked to 20 bits, times 10, plus the alarm ID, plus 1000. For example, a
        // masked hash of 5 with alarm 3 gives 1000+50+3=1053. Alarm IDs 0 to 9 each get their own
        // slot per name, and the largest value is 10486750 plus the alarm ID, which fits in an
        // int.
        return 1000 + (btName.hashCode() & 0xFFFFF) * 10 + alarmID;
    }

    /**
     * The last four hex digits of an address, e.g. "C4:AB:12:34" gives "1234".
     */
    public static String getUUIDLast4(String uuid)
    {
        // An address shorter than four hex digits is returned whole. A null address throws.
        String hex = uuid.replace(":", "");
        return hex.substring(Math.max(0, hex.length() - 4));
    }

    public SensorConnectionState getConnectionState()
    {
        return connectionState;
    }

    /**
     * Keeps the connected list that Utils.checkDeviceConnected reads and tells the screens.
     */
    public void setConnectionState(SensorConnectionState state)
    {
        connectionState = state;
        diaperComfortLevelManager.setConnected(state == SensorConnectionState.Connected);
        TinyDB tinyDB = new TinyDB(DiaperApplication.getInstance());
        ArrayList<String> connected = tinyDB.getListString(CONNECTED_LIST);
        // The address is removed before any add, so it appears at most once; lower-casing keeps
        // entries comparable whatever case macAddress has.
        connected.remove(macAddress.toLowerCase());
        if (state == SensorConnectionState.Connected)
        {
            connected.add(macAddress.toLowerCase());
            // Reconnecting takes down any disconnect alert still showing for this sensor.
            cancelDisconnectNotification();
        }
        tinyDB.putListString(CONNECTED_LIST, connected);

        Intent intent = new Intent(String.valueOf(InAppMessageID.BLEServiceChangedStatusNotification));
        intent.putExtra("UUID", macAddress);
        // The state goes out as its enum name, for example "Connected".
        intent.putExtra("STATE", state.toString());
        DiaperApplication.sendInAppBroadcast(intent);
    }

    /**
     * Connects, enables the UART notifications and asks for data, firmware version and (with
     * useSTA) the unique ID. Does nothing while a link is up or being set up.
     */
    public void RxBleConnect()
    {
        if (connectionDisposable != null && !connectionDisposable.isDisposed())
            return;
        // Connecting is set on the calling thread before any link exists; Connected comes later,
        // posted to the main looper.
        setConnectionState(SensorConnectionState.Connecting);
        // The address is upper-cased for the lookup. Passing false to establishConnection asks for
        // a direct connection rather than autoConnect.
        connectionDisposable = RxBleClientSingleton.getInstance().getClient().getBleDevice(macAddress.toUpperCase())
                .establishConnection(false)
                .flatMap(connection -> connection.setupNotification(RxBleClientSingleton.UART_TX)
                        .flatMap(notifications -> {
                            // The connection is stored before sendInitialRequests runs, because
                            // those writes go through rxBleConnection.
                            rxBleConnection = connection;
                            mainHandler.post(() -> setConnectionState(SensorConnectionState.Connected));
                            // The requests' observable emits no items, so only notification bytes
                            // reach the subscriber. An error from either source ends the link
                            // through onLinkLost.
                            return Observable.merge(notifications, sendInitialRequests());
                        }))
                .subscribe(bytes -> mainHandler.post(() -> onBytesReceived(bytes)),
                        error -> mainHandler.post(() -> onLinkLost(error)));
    }

    private Observable<byte[]> sendInitialRequests()
    {
        // The requests go out in this order: data rate, app firmware version, then the unique ID
        // when useSTA is on.
        ArrayList<UARTMsgWriter> requests = new ArrayList<>();
        requests.add(dataRateRequest());
        UARTFirmwareVersionRequestMessageWriter version = new UARTFirmwareVersionRequestMessageWriter();
        version.fwType = FirmwareVersionType.AppVersion;
        requests.add(version);
        if (SettingsManager.getInstance().useSTA)
            requests.add(new UARTSensorUniqueIDRequestMessageWriter());
        // concatMapSingle starts each write only after the previous one has finished, and
        // ignoreElements drops the bytes that each write returns.
        return Observable.fromIterable(requests)
                .concatMapSingle(writer -> rxBleConnection.writeCharacteristic(RxBleClientSingleton.UART_RX, writer.writeAndReturnMessage()))
                .ignoreElements().<byte[]>toObservable();
    }

    private UARTSensorDataRequestMessageWriter dataRateRequest()
    {
        UARTSensorDataRequestMessageWriter writer = new UARTSensorDataRequestMessageWriter();
        // The setting is cast to one byte, so only values from 0 to 255 reach the sensor
        // unchanged.
        writer.m_periodSeconds = (byte) SettingsManager.getInstance().getIntProperty(SettingsManager.Settings.SensorDataRate);
        return writer;
    }

    public void sendDataFrequencyUARTRequest()
    {
        sendUARTRequest(dataRateRequest());
    }

    /**
     * Writes one request frame to the sensor; nothing without a link.
     */
    public void sendUARTRequest(UARTMsgWriter writer)
    {
        // Both checks are needed: rxBleConnection is set before the Connected state is posted, and
        // requests should go out only once the state is Connected.
        if (rxBleConnection == null || connectionState != SensorConnectionState.Connected)
            return;
        try
        {
            // The write is fire-and-forget, and a failure is only logged. An IOException can come
            // from building the frame in writeAndReturnMessage.
            rxBleConnection.writeCharacteristic(RxBleClientSingleton.UART_RX, writer.writeAndReturnMessage())
                    .subscribe(bytes -> Log.d(TAG, "request written"), error -> Log.e(TAG, "request failed", error));
        }
        catch (IOException e)
        {
            Log.e(TAG, "sendUARTRequest: ", e);
        }
    }

    public void Disconnect()
    {
        // Disposing ends the subscription without calling its error handler, so a deliberate
        // disconnect never raises the disconnect alert.
        if (connectionDisposable != null)
            connectionDisposable.dispose();
        connectionDisposable = null;
        rxBleConnection = null;
        setConnectionState(SensorConnectionState.Disconnected);
    }

    private void onLinkLost(Throwable error)
    {
        Log.e(TAG, "link to " + macAddress + " lost", error);
        // This is read before the reset below. A link that never reached Connected, such as a
        // failed connect attempt, raises no alert.
        boolean wasConnected = connectionState == SensorConnectionState.Connected;
        // Clearing the disposable lets a later RxBleConnect try again.
        connectionDisposable = null;
        rxBleConnection = null;
        setConnectionState(SensorConnectionState.Disconnected);
        if (wasConnected && SettingsManager.getInstance().getBooleanProperty(SettingsManager.Settings.DisconnectAlerts))
        {
            DiaperApplication app = DiaperApplication.getInstance();
            // The ID is built from the Bluetooth name and the Disconnected slot, the same ID
            // cancelDisconnectNotification removes.
            NotificationsManager.post(app, getNotificationMIDfromBTName(bluetoothName, AlarmType.Disconnected.getValue()),
                    app.getString(R.string.disconnected_title), app.getString(R.string.disconnected_text, storedName), macAddress);
        }
    }

    public void cancelDisconnectNotification()
    {
        NotificationsManager.cancel(DiaperApplication.getInstance(), getNotificationMIDfromBTName(bluetoothName, AlarmType.Disconnected.getValue()));
    }

    /**
     * Cuts the incoming bytes into frames (AA len id body checksum, possibly split over several
     * notifications) and reads each frame whose checksum holds.
     */
    void onBytesReceived(byte[] bytes)
    {
        // New bytes are appended to any partial frame kept from the previous notification.
        rxBuffer.write(bytes, 0, bytes.length);
        byte[] data = rxBuffer.toByteArray();
        int start = 0;
        while (start < data.length)
        {
            // Skipping byte by byte until the next 0xAA lets the parser resynchronise after noise
            // or a lost byte.
            if (data[start] != (byte) 0xAA)
            {
                start++;        // not a frame start: skip
                continue;
            }
            // At least the start byte and the length byte are needed to know the frame's size.
            if (data.length - start < 2)
                break;
            // The total frame size is the start byte, the length byte, len bytes of ID and body,
            // and the checksum. For example, len 4 gives 7 bytes, and the copy below takes 6 of
            // them, from the length byte through the checksum.
            int frameLength = (data[start + 1] & 0xFF) + 3;
            if (data.length - start < frameLength)
                break;          // the rest comes with the next notification
            byte[] frame = Arrays.copyOfRange(data, start + 1, start + frameLength);
            // validateCheckSum returns 0 for a valid frame. The message passed on drops the
            // trailing checksum, so it starts [len, id, ...].
            if (UARTMsgReader.validateCheckSum(frame) == 0)
                handleMessage(Arrays.copyOf(frame, frame.length - 1));
            else
                Log.e(TAG, "dropping a frame with a bad checksum");
            // A bad frame is skipped whole by its stated length rather than byte by byte.
            start += frameLength;
        }
        // Only the unconsumed tail is kept: either a partial frame, or nothing when every byte was
        // used.
        rxBuffer.reset();
        rxBuffer.write(data, start, data.length - start);
    }

    /**
     * message = the frame without AA and checksum: [len, id, body...].
     */
    private void handleMessage(byte[] message)
    {
        // Byte 1 is the message ID, masked so IDs above 127 are not read as negative.
        switch (UARTMessageID.fromInt(message[1] & 0xFF))
        {
            case SensorDataReport:
                UARTSensorDataAndBatteryMsgReader data = new UARTSensorDataAndBatteryMsgReader(message);
                temperature = data.getTemperature();
                humidity = data.getHumidity();
                batteryLevel = data.getBatteryPercentage();
                // The reading goes through onReading first, so the sensor value broadcast goes out
                // before the battery one.
                onReading();
                Intent battery = new Intent(String.valueOf(InAppMessageID.BLEServiceChangedBatteryLevelNotification));
                battery.putExtra("UUID", macAddress);
                battery.putExtra("BATTERY", batteryLevel);
                DiaperApplication.sendInAppBroadcast(battery);
                break;
            case FirmwareVersionResponse:
                UARTFirmwareVersionResponseMsgReader version = new UARTFirmwareVersionResponseMsgReader(message);
                firmwareInfo.setFirmwareInfo(version.getFirmwareVersionType(), version.getFirmwareVersionString());
                Intent info = new Intent(String.valueOf(InAppMessageID.BLEServiceChangedFirmwareInfoNotification));
                info.putExtra("UUID", macAddress);
                DiaperApplication.sendInAppBroadcast(info);
                break;
            case SensorUniqueIDResponse:
                // The unique ID is requested only when useSTA is on, but a response is stored
                // whenever one arrives.
                uniqueID = new UARTSensorUniqueIDResponseMsgReader(message).getUniqueIDString();
                break;
            default:
                // Unknown message IDs are logged and dropped without disturbing the frame buffer.
                Log.w(TAG, "handleMessage: message " + (message[1] & 0xFF) + " not handled");
        }
    }

    /**
     * Feeds the comfort level; the first time it reaches RED since the last change the alarm goes
     * off: an ALARM event, the soilage time, the wet-diaper notification and the reminders.
     */
    private void onReading()
    {
        StatusLevel level = diaperComfortLevelManager.addReading(temperature, humidity);
        // The check uses >= RED, so OVER triggers the alarm as well. Setting lastSoilageTime below
        // keeps later RED or OVER readings from firing again until it goes back to 0.
        if (level.getValue() >= StatusLevel.RED.getValue() && lastSoilageTime.getTime() == 0)
        {
            lastSoilageTime = new Date();
            EventsManager.getInstance().addEvent(this, EventsManager.EventType.ALARM);
            DiaperApplication app = DiaperApplication.getInstance();
            if (SettingsManager.getInstance().getBooleanProperty(SettingsManager.Settings.WetDiaperAlerts))
                NotificationsManager.post(app, getNotificationMIDfromBTName(bluetoothName, AlarmType.DiaperAlarm.getValue()),
                        app.getString(R.string.wet_diaper_title), app.getString(R.string.wet_diaper_text, storedName), macAddress);
            // ACTION "RESET" goes to the reminder handling for this sensor whenever the alarm
            // fires, whether or not the wet-diaper notification is enabled.
            Intent reminders = new Intent(String.valueOf(InAppMessageID.UIAlarmTriggerUpdateNotification));
            reminders.putExtra("UUID", macAddress);
            reminders.putExtra("ACTION", "RESET");
            DiaperApplication.sendInAppBroadcast(reminders);
        }
        // Every reading is broadcast, whether or not an alarm fired.
        sendSensorValueNotification();
    }

    public void sendSensorValueNotification()
    {
        Intent intent = new Intent(String.valueOf(InAppMessageID.BLEServiceChangedSensorValueNotification));
        intent.putExtra("UUID", macAddress);
        intent.putExtra("TEMPERATURE", temperature);
        intent.putExtra("HUMIDITY", humidity);
        // The level is sent as its int value, not as the enum itself.
        intent.putExtra("LEVEL", diaperComfortLevelManager.getLevel().getValue());
        DiaperApplication.sendInAppBroadcast(intent);
    }
}

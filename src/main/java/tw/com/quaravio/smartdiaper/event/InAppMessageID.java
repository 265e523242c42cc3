/*
 * Maps each in-app message kind (UI, BLE service, peripheral, event, alert, setting, firmware and
 * debug messages) to a fully qualified key string, and maps that string back. The static block
 * fills a string-to-constant map from every constant's value once, at class load, logging each
 * pair. fromString reads only that map, so the reverse lookup is ready before any caller can use
 * it. Any string with no match, including null, resolves to UNKNOWN.
 */
package tw.com.quaravio.smartdiaper.event;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public enum InAppMessageID {

    UISelectedDeviceChangedNotification("tw.com.quaravio.smartdiaper.UISelectedDeviceChangedNotification"),
    UIDeviceAddedNotification("tw.com.quaravio.smartdiaper.UIDeviceAddedNotification"),
    UISetTabNotification("tw.com.quaravio.smartdiaper.UISetTabNotification"),
    UIAlarmTriggerUpdateNotification("tw.com.quaravio.smartdiaper.UIAlarmTriggerUpdateNotification"),
    UIQuitAppNotification("tw.com.quaravio.smartdiaper.UIQuitAppNotification"),

    BLEServiceChangedStatusNotification("tw.com.quaravio.smartdiaper.BLEServiceChangedStatusNotification"),
    BLEServiceChangedSensorValueNotification("tw.com.quaravio.smartdiaper.BLEServiceChangedSensorValueNotification"),
    BLEServiceChangedBatteryLevelNotification("tw.com.quaravio.smartdiaper.BLEServiceChangedBatteryLevelNotification"),
    BLEServiceChangedFirmwareUpdateNotification("tw.com.quaravio.smartdiaper.BLEServiceChangedDFUStatusNotifcation"),
    BLEServiceChangedFirmwareInfoNotification("tw.com.quaravio.smartdiaper.BLEServiceChangedFirmwareInfoNotifcation"),

    BLEConnectToPeripheralNotification("tw.com.quaravio.smartdiaper.BLEConnectToPeripheralNotification"),
    PeripheralAddNotification("tw.com.quaravio.smartdiaper.PeripheralAddNotification"),
    PeripheralRemoveNotification("tw.com.quaravio.smartdiaper.PeripheralRemoveNotification"),
    PeripheralsRetrievedNotification("tw.com.quaravio.smartdiaper.PeripheralsRetrievedNotification"),
    PeripheralsDataChangeNotification("tw.com.quaravio.smartdiaper.PeripheralsDataChangeNotification"),
    PeripheralsResetThresholdNotification("tw.com.quaravio.smartdiaper.PeripheralsResetThresholdNotification"),
    PeripheralsFirmwareUpdateNotification("tw.com.quaravio.smartdiaper.PeripheralsFirmwareUpdateNotification"),

    EventsRetrievedNotification("tw.com.quaravio.smartdiaper.EventsRetrievedNotification"),
    NotificationOccurredNotification("tw.com.quaravio.smartdiaper.NotificationOccurredNotification"),
    DisplayAlertNotification("tw.com.quaravio.smartdiaper.DisplayAlertNotification"),
    DiaperChangeNotification("tw.com.quaravio.smartdiaper.DiaperChangeNotification"),
    AlertTooEarlyNotification("tw.com.quaravio.smartdiaper.AlertTooEarlyNotification"),
    AlertTooLateNotification("tw.com.quaravio.smartdiaper.AlertTooLateNotification"),
    LocationUpdatedNotification("tw.com.quaravio.smartdiaper.LocationUpdatedNotification"),
    SettingChangedNotification("tw.com.quaravio.smartdiaper.SettingChangedNotification"),

    CheckForFirmwareStatusNotification("tw.com.quaravio.smartdiaper.CheckForFirmwareStatusNotification"),

    DisplayDebugStatsRequestNotification("tw.com.quaravio.smartdiaper.DisplayDebugStatsRequestNotification"),
    DisplayDebugStatsResponseNotification("tw.com.quaravio.smartdiaper.DisplayDebugStatsResponseNotification"),

    /**
     * UNKNOWN is the fallback for fromString, and its own value is also registered, so the exact
     * string "UNKNOWN" maps back to it.
     */
    UNKNOWN("UNKNOWN");


    /**
     * Keyed by each constant's value string. If two constants ever shared a value, the later put
     * would replace the earlier one.
     */
    private static final Map<String, InAppMessageID> stringToTypeMap = new HashMap<>();

    static {
        // Enum constants are all created before this block runs, so values() returns every one and
        // each gets registered.
        for (InAppMessageID type : InAppMessageID.values()) {
            Log.i("InAppMessageID ", "static initializer: "+type.value+" = "+type);
            stringToTypeMap.put(type.value, type);
        }
    }

    /**
     * The key matched by fromString, not the constant name; for
     * BLEServiceChangedFirmwareUpdateNotification the two differ.
     */
    String value;

    InAppMessageID(String value) {
        this.value = value;
    }

    /**
     * Matching is exact and case-sensitive. Unmatched input gives UNKNOWN instead of null, so
     * callers can switch on the result without a null check.
     */
    public static InAppMessageID fromString(String type) {
        InAppMessageID ret = stringToTypeMap.get(type);
        if (ret == null) {
            ret = InAppMessageID.UNKNOWN;

        }
        return ret;
    }
}

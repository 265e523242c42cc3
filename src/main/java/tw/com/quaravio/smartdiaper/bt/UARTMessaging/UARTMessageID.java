/*
 * Maps each one-byte UART message ID to an enum constant. Each request ID has the high bit clear,
 * and its matching report or response is the same value with 0x80 set, as with 0x01 and 0x81.
 */
package tw.com.quaravio.smartdiaper.bt.UARTMessaging;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public enum UARTMessageID
{
    SensorDataRequest(0x01),                // one byte period
    SensorDataReport(0x81),
    BatteryLevelRequest(0x02),
    BatteryLevelReport(0x82),
    EnterDFUModeRequest(0x03),
    EnterDFUModeIndication(0x83),
    FirmwareVersionRequest(0x04),
    FirmwareVersionResponse(0x84),           // report the version
    SensorUniqueIDRequest(0x06),
    SensorUniqueIDResponse(0x86),
    UNKNOWN(0x00);

    /**
     * Filled once when the class loads, with one entry per constant, including 0x00 for UNKNOWN.
     */
    private static final Map<Integer, UARTMessageID> intToTypeMap = new HashMap<Integer, UARTMessageID>();
    static
    {
        for (UARTMessageID type : UARTMessageID.values())
        {
            Log.i("UARTMessageID " , "static initializer: " + type.value + " = " + type );
            intToTypeMap.put(type.value, type);
        }
    }

    int value;

    private UARTMessageID(int value) {
        this.value = value;
    }

    /**
     * Expects the unsigned value. A signed byte such as -127 for 0x81 finds no entry and yields
     * UNKNOWN, as does any unlisted ID such as 0x05.
     */
    public static UARTMessageID fromInt(int i) {
        UARTMessageID type = intToTypeMap.get(Integer.valueOf(i));
        if (type == null)
            return UNKNOWN;
        return type;
    }
}

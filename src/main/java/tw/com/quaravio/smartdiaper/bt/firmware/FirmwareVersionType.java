package tw.com.quaravio.smartdiaper.bt.firmware;

import java.util.HashMap;
import java.util.Map;

/**
 * The firmware part a version request asks for; the value is the request's body byte.
 */
public enum FirmwareVersionType
{
    UNKNOWN(0),
    AppVersion(1),
    BootloaderVersion(2),
    SoftRadioVersion(3);

    private static final Map<Integer, FirmwareVersionType> intToTypeMap = new HashMap<>();
    static
    {
        for (FirmwareVersionType type : FirmwareVersionType.values())
            intToTypeMap.put(type.value, type);
    }

    int value;

    FirmwareVersionType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Any other value gives UNKNOWN.
     */
    public static FirmwareVersionType fromInt(int i)
    {
        FirmwareVersionType type = intToTypeMap.get(i);
        if (type == null)
            return UNKNOWN;
        return type;
    }
}

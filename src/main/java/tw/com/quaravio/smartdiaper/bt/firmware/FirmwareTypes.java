/*
 * Maps a single type letter from a firmware version string to a firmware type. EMPTY covers the
 * empty string and any letter that is not listed.
 */
package tw.com.quaravio.smartdiaper.bt.firmware;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public enum FirmwareTypes
{
    EMPTY(""),
    HOME("J"),
    HOSPITAL("Y");

    private static final Map<String, FirmwareTypes> stringToTypeMap = new HashMap<String, FirmwareTypes>();
    String value;
    static
    {
        for (FirmwareTypes type : FirmwareTypes.values())
        {
            Log.i("FirmwareTypes " , "static initializer: " + type.value + " = " + type );
            stringToTypeMap.put(type.value, type);
        }
    }

    private FirmwareTypes(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The lookup is case-sensitive, so "j" gives EMPTY, not HOME. A null key also gives EMPTY,
     * because HashMap accepts null lookups.
     */
    public static FirmwareTypes fromString(String str) {
        FirmwareTypes type = stringToTypeMap.get(str);
        if (type == null)
            return EMPTY;
        return type;
    }
}

/*
 * Ranks status levels from GRAY (-1) through OVER (4), giving each an int code. The codes are
 * converted back through a map built once at class load, and any unknown code falls back to GRAY
 * with an error log.
 */
package tw.com.quaravio.smartdiaper.presenter;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public enum StatusLevel {
    GRAY(-1),
    BLUE(0),
    GREEN(1),
    YELLOW(2),
    RED(3),
    OVER(4);

    int value;

    StatusLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    private static final Map<Integer, StatusLevel> intToTypeMap = new HashMap<>();

    static {
        for (StatusLevel type : StatusLevel.values()) {
            Log.i("StatusLevel ", "static initializer: " + type.value + " = " + type);
            intToTypeMap.put(type.value, type);
        }
    }

    /**
     * For example, fromInt(2) gives YELLOW, while fromInt(7) logs an error and returns GRAY, so
     * the result is never null.
     */
    public static StatusLevel fromInt(int type) {
        StatusLevel ret = intToTypeMap.get(type);
        if (ret == null) {
            Log.e("StatusLevel", "fromInt: Unknown level value : " + type);
            ret = StatusLevel.GRAY;
        }
        return ret;
    }
}

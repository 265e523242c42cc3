/*
 * Lists the four main-screen tabs, each with a fixed integer position. A tab is looked up from its
 * integer through a map filled once when the enum class loads. Each tab also gets a localized
 * title from the application's string resources. An unknown integer falls back to Status instead
 * of null.
 */
package tw.com.quaravio.smartdiaper.ui.main;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.R;

public enum TabIDs {
    Status(0), Chart(1), EditSensor(2) ,Settings(3);

    /**
     * Enum constants exist before this field and the static block run, so values() is complete
     * when the block fills the map.
     */
    private static final Map<Integer, TabIDs> intToTypeMap = new HashMap<>();
    static {
        final TabIDs[] types = values();
        for (TabIDs type : types) {
            Log.i("TabIDs ","static initializer: " + type.value + " = " + type);
            intToTypeMap.put(type.value, type);
        }
    }
    int value;

    private TabIDs(int _v) {
        value = _v;
    }
    public int getValue() {
        return value;
    }

    /**
     * Example: fromInt(2) returns EditSensor, while fromInt(7) logs an error and returns Status,
     * so callers never receive null.
     */
    public static TabIDs fromInt(int value) {
        TabIDs type = intToTypeMap.get(value);
        if (type == null) {
            Log.e("TabIDs","fromInt: Unknown tab value : " + value);
            return TabIDs.Status;
        }
        return type;
    }
    
    /**
     * Reads strings through the DiaperApplication singleton, so it needs the application instance
     * to exist; a constant added without its own case would show the default text.
     */
    public String getTitle() {
        switch (this) {
            case Status:
                return DiaperApplication.getInstance().getString(R.string.title_status);
            case Chart:
                return DiaperApplication.getInstance().getString(R.string.text_chart);
            case EditSensor:
                return DiaperApplication.getInstance().getString(R.string.text_edit);
            case Settings:
                return DiaperApplication.getInstance().getString(R.string.text_settings);
            default:
                return "???";
        }
    }
}

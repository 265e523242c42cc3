/*
 * Keeps a per-sensor event log in a private preferences file and builds the day and week views of
 * it. addEvent reads the sensor's JSON array, appends a [millis, code] pair and writes the whole
 * array back. Reads parse the full array on each call: getWeeklyCounts calls getDailyCounts once
 * per day, which filters getDailyEvents, which reads getEvents. Day boundaries come from
 * startOfDay, using the device's default time zone.
 */
package tw.com.quaravio.smartdiaper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.R;
import tw.com.quaravio.smartdiaper.data.local.model.PeripheralManager;

/**
 * The event log: every sensor's events with their times, kept in shared preferences (one JSON
 * array of [time, type] pairs per sensor), and the daily and weekly maps the record screens show.
 */
public class EventsManager {
    private static final String TAG = "EventsManager";

    /**
     * These codes are what the log stores, so changing a value makes old entries read as another
     * type.
     */
    public enum EventType {
        ALARM(0, R.string.event_alarm),
        DIAPER_CHANGE(1, R.string.event_diaper_change),
        ALARM_WAS_TOO_EARLY(2, R.string.event_too_early),
        ALARM_WAS_TOO_LATE(3, R.string.event_too_late),
        USER_RESET_SETTINGS_LEVEL(4, R.string.event_reset_level),
        UNKNOWN(-1, R.string.event_unknown);

        /**
         * Filled once from values() in the static block, which lets fromInt look up a stored code
         * in constant time.
         */
        private static final Map<Integer, EventType> intToTypeMap = new HashMap<>();
        static {
            for (EventType type : EventType.values())
                intToTypeMap.put(type.value, type);
        }

        final int value;
        final int title;

        EventType(int value, int title) {
            this.value = value;
            this.title = title;
        }

        public int getValue() {
            return value;
        }

        /**
         * The string resource is resolved on each call, so the title follows the app's current
         * locale.
         */
        public String getTitle() {
            return DiaperApplication.getInstance().getString(title);
        }

        /**
         * An unknown code gives UNKNOWN, never null.
         */
        public static EventType fromInt(int i) {
            EventType type = intToTypeMap.get(i);
            if (type == null)
                return UNKNOWN;
            return type;
        }
    }

    public enum EventFrequencyType {
        Daily("Daily"),
        Weekly("Weekly"),
        UNKNOWN("");

        final String value;

        EventFrequencyType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * A null or unknown string gives UNKNOWN.
         */
        public static EventFrequencyType fromString(String str) {
            for (EventFrequencyType type : values()) {
                if (type.value.equals(str))
                    return type;
            }
            return UNKNOWN;
        }
    }

    private static EventsManager instance;
    private final SharedPreferences preferences;

    private EventsManager() {
        preferences = DiaperApplication.getInstance().getSharedPreferences("events", Context.MODE_PRIVATE);
    }

    public static synchronized EventsManager getInstance() {
        if (instance == null)
            instance = new EventsManager();
        return instance;
    }

    /**
     * The key is the lowercased MAC address; the readers lowercase the key they are given in the
     * same way.
     */
    public void addEvent(PeripheralManager pm, EventType type) {
        String key = pm.macAddress.toLowerCase();
        JSONArray events = getEvents(key);
        // An entry is [now in ms, code], for example [t, 1] for a diaper change.
        events.put(new JSONArray().put(System.currentTimeMillis()).put(type.getValue()));
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next read already sees the event.
        preferences.edit().putString(key, events.toString()).apply();
    }

    public void addDiaperChangedEvent(PeripheralManager pm) {
        addEvent(pm, EventType.DIAPER_CHANGE);
    }

    /**
     * The sensor's events of the day that holds this date: event time -> EventType code.
     */
    public HashMap<Date, Integer> getDailyEvents(String uuid, Date day) {
        HashMap<Date, Integer> result = new HashMap<>();
        // Half-open range from midnight to the next midnight: an event exactly at the next
        // midnight counts for the next day.
        long start = startOfDay(day, 0), end = startOfDay(day, 1);
        JSONArray events = getEvents(uuid.toLowerCase());
        for (int i = 0; i < events.length(); i++) {
            JSONArray event = events.optJSONArray(i);
            // optLong and optInt give 0 for a missing element, and a time of 0 falls outside any
            // recent day.
            long time = event.optLong(0);
            if (time >= start && time < end)
                result.put(new Date(time), event.optInt(1));
        }
        return result;
    }

    /**
     * How often each type of event happened on the day that holds this date.
     */
    public HashMap<EventType, Integer> getDailyCounts(String uuid, Date day) {
        HashMap<EventType, Integer> counts = new HashMap<>();
        for (Integer code : getDailyEvents(uuid, day).values()) {
            // Codes with no matching type all count together under UNKNOWN.
            EventType type = EventType.fromInt(code);
            Integer count = counts.get(type);
            counts.put(type, count == null ? 1 : count + 1);
        }
        return counts;
    }

    /**
     * For each of the 7 days up to the one that holds this date: day -> number of events of this
     * type (0 included).
     */
    public HashMap<Date, Integer> getWeeklyCounts(String uuid, Date day, EventType type) {
        HashMap<Date, Integer> result = new HashMap<>();
        // Offsets -6 through 0 give seven midnights ending on the given day; for a Sunday, that is
        // the previous Monday through that Sunday.
        for (int i = -6; i <= 0; i++) {
            Date date = new Date(startOfDay(day, i));
            Integer count = getDailyCounts(uuid, date).get(type);
            result.put(date, count == null ? 0 : count);
        }
        return result;
    }

    private JSONArray getEvents(String key) {
        try {
            // A sensor with no log reads as "[]", an empty array; unparsable text also yields an
            // empty array after logging.
            return new JSONArray(preferences.getString(key, "[]"));
        } catch (JSONException e) {
            Log.e(TAG, "getEvents: unreadable event log of " + key, e);
            return new JSONArray();
        }
    }

    /**
     * Clears the time to local midnight, then adds whole days; Calendar carries over months and
     * years, so 31 January plus 1 gives 1 February at 00:00.
     */
    private static long startOfDay(Date day, int daysLater) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DATE, daysLater);
        return cal.getTimeInMillis();
    }
}

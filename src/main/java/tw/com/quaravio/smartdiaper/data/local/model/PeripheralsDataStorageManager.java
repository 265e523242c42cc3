/*
 * Saves and restores each PeripheralManager's settings and comfort-level state in one private
 * shared-preferences file. Entries are keyed by the lower-cased MAC address, so storing again
 * overwrites the earlier entry and a remove finds it whatever case the address arrives in.
 * storePeripheralData writes one JSON string with dates as epoch milliseconds. loadPeripherals
 * parses every entry back, sets up each comfort manager before restoring its counters, and returns
 * the list sorted by addedAt.
 */
package tw.com.quaravio.smartdiaper.data.local.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import tw.com.quaravio.smartdiaper.DiaperApplication;

/**
 * Keeps every peripheral across restarts: one JSON object per address in shared preferences.
 */
public class PeripheralsDataStorageManager
{
    static final String TAG = "PeripheralsDataStorage";

    /**
     * Fetched from the application instance on every call, so the class keeps no state of its own
     * but needs the application object to exist.
     */
    private static SharedPreferences preferences()
    {
        return DiaperApplication.getInstance().getSharedPreferences("peripherals", Context.MODE_PRIVATE);
    }

    public static void storePeripheralData(PeripheralManager pm)
    {
        try
        {
            JSONObject o = new JSONObject()
                    .put("storedName", pm.storedName)
                    .put("bluetoothName", pm.bluetoothName)
                    .put("macAddress", pm.macAddress)
                    .put("ageInMonths", pm.ageInMonths)
                    .put("originalAgeInMonths", pm.originalAgeInMonths)
                    .put("gender", pm.gender)
                    .put("addedAt", pm.addedAt.getTime())
                    .put("ageSetTimeStamp", pm.ageSetTimeStamp.getTime())
                    .put("lastSoilageTime", pm.lastSoilageTime.getTime())
                    .put("thresholdWeight", pm.diaperComfortLevelManager.getThresholdWeight())
                    .put("feedbackOffset", pm.diaperComfortLevelManager.getFeedbackOffset())
                    .put("reBaselineCount", pm.diaperComfortLevelManager.getReBaselineCount());
            // apply() changes the in-memory preferences at once and writes to disk in the
            // background, so a loadPeripherals straight after already sees the entry.
            preferences().edit().putString(pm.macAddress.toLowerCase(), o.toString()).apply();
        }
        catch (JSONException e)
        {
            Log.e(TAG, "storePeripheralData: ", e);
        }
    }

    public static void removePeripheralData(String macAddress)
    {
        preferences().edit().remove(macAddress.toLowerCase()).apply();
    }

    public static ArrayList<PeripheralManager> loadPeripherals()
    {
        ArrayList<PeripheralManager> peripherals = new ArrayList<>();
        // getAll() gives a map with no defined order, which is why the list is sorted by addedAt
        // before it is returned.
        for (Object value : preferences().getAll().values())
        {
            try
            {
                // Each value is parsed as the JSON written by storePeripheralData; a missing key
                // throws JSONException, so that entry is skipped whole while the other entries
                // still load.
                JSONObject o = new JSONObject((String) value);
                PeripheralManager pm = new PeripheralManager(o.getString("macAddress"));
                pm.storedName = o.getString("storedName");
                pm.bluetoothName = o.getString("bluetoothName");
                pm.ageInMonths = o.getInt("ageInMonths");
                pm.originalAgeInMonths = o.getInt("originalAgeInMonths");
                pm.gender = o.getString("gender");
                pm.addedAt = new Date(o.getLong("addedAt"));
                pm.ageSetTimeStamp = new Date(o.getLong("ageSetTimeStamp"));
                pm.lastSoilageTime = new Date(o.getLong("lastSoilageTime"));
                // The training parameters are set first, from the address, age and gender just
                // read, and only then does restore() put back the saved threshold weight, feedback
                // offset and re-baseline count.
                pm.diaperComfortLevelManager.setStatTrainingParams(pm.macAddress, pm.ageInMonths, pm.gender);
                pm.diaperComfortLevelManager.restore(o.getInt("thresholdWeight"), o.getInt("feedbackOffset"), o.getInt("reBaselineCount"));
                peripherals.add(pm);
            }
            catch (JSONException e)
            {
                Log.e(TAG, "loadPeripherals: unreadable entry", e);
            }
        }
        // in the order they were added
        Collections.sort(peripherals, (a, b) -> a.addedAt.compareTo(b.addedAt));
        return peripherals;
    }
}

package tw.com.quaravio.smartdiaper.data.local;

import android.content.Intent;

import java.util.ArrayList;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.data.local.model.Sensor;
import tw.com.quaravio.smartdiaper.event.InAppMessageID;

/**
 * The sensors the screens show, in the order they were added, and the one currently selected.
 */
public class SensorDeviceManager {
    private static SensorDeviceManager instance;
    private final ArrayList<Sensor> sensors = new ArrayList<>();
    private int currentIndex = 0;

    public static synchronized SensorDeviceManager getInstance() {
        if (instance == null)
            instance = new SensorDeviceManager();
        return instance;
    }

    public ArrayList<Sensor> get() {
        return sensors;
    }

    public int size() {
        return sensors.size();
    }

    /**
     * IDs are compared case-insensitively; null when no sensor has this ID.
     */
    public Sensor getItem(String UUID) {
        for (Sensor sensor : sensors) {
            if (sensor.getUUID().equalsIgnoreCase(UUID))
                return sensor;
        }
        return null;
    }

    /**
     * Replaces the sensor with the same ID, or adds it at the end.
     */
    public void setBySensorID(Sensor sensor) {
        for (int i = 0; i < sensors.size(); i++) {
            if (sensors.get(i).getUUID().equalsIgnoreCase(sensor.getUUID())) {
                sensors.set(i, sensor);
                return;
            }
        }
        sensors.add(sensor);
    }

    /**
     * The current index stays on a sensor that is still there.
     */
    public void remove(String UUID) {
        Sensor sensor = getItem(UUID);
        if (sensor == null)
            return;
        sensors.remove(sensor);
        if (currentIndex >= sensors.size())
            currentIndex = Math.max(0, sensors.size() - 1);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public Sensor getCurrentSensor() {
        if (currentIndex < 0 || currentIndex >= sensors.size())
            return null;
        return sensors.get(currentIndex);
    }

    /**
     * Selects a sensor and tells the screens (UISelectedDeviceChangedNotification).
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
        Sensor sensor = getCurrentSensor();
        if (sensor == null)
            return;
        Intent intent = new Intent(String.valueOf(InAppMessageID.UISelectedDeviceChangedNotification));
        intent.putExtra("NAME", sensor.getName());
        intent.putExtra("UUID", sensor.getUUID());
        intent.putExtra("GENDER", sensor.getGender());
        intent.putExtra("AGE", sensor.getAge());
        DiaperApplication.sendInAppBroadcast(intent);
    }
}

package tw.com.quaravio.smartdiaper.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.event.InAppMessageID;

/**
 * The app's settings, kept in shared preferences. Every change is broadcast as
 * SettingChangedNotification with the setting's name in the extra ID.
 */
public class SettingsManager {
    /**
     * The hospital trial build skips the app-store version check; this build is not one.
     */
    public static final boolean IS_HOSPITAL_TRIAL_VERSION = false;

    public enum Settings {
        TimeBetweenReminders(15, false),   // minutes
        SensorDataRate(5, false),          // seconds
        TemperatureUnitType(0, false),     // 0 Celsius, 1 Fahrenheit
        DemoMode(0, false),
        WetDiaperAlerts(0, true),
        ReminderAlerts(0, true),
        DisconnectAlerts(0, true);

        final int defaultInt;
        final boolean defaultBoolean;

        Settings(int defaultInt, boolean defaultBoolean) {
            this.defaultInt = defaultInt;
            this.defaultBoolean = defaultBoolean;
        }
    }

    private static SettingsManager instance;
    private final SharedPreferences preferences;

    /**
     * Set from the app-version check (App_version.useSTAID): connected sensors are asked for their
     * unique ID.
     */
    public boolean useSTA = false;

    private SettingsManager() {
        preferences = DiaperApplication.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static synchronized SettingsManager getInstance() {
        if (instance == null)
            instance = new SettingsManager();
        return instance;
    }

    public int getIntProperty(Settings setting) {
        return preferences.getInt(setting.name(), setting.defaultInt);
    }

    public void setIntProperty(Settings setting, int value) {
        preferences.edit().putInt(setting.name(), value).apply();
        sendChanged(setting);
    }

    public boolean getBooleanProperty(Settings setting) {
        return preferences.getBoolean(setting.name(), setting.defaultBoolean);
    }

    public void setBooleanProperty(Settings setting, boolean value) {
        preferences.edit().putBoolean(setting.name(), value).apply();
        sendChanged(setting);
    }

    private void sendChanged(Settings setting) {
        Intent intent = new Intent(String.valueOf(InAppMessageID.SettingChangedNotification));
        intent.putExtra("ID", setting.toString());
        DiaperApplication.sendInAppBroadcast(intent);
    }
}

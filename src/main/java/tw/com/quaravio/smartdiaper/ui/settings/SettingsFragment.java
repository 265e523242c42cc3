/*
 * Builds a fixed list of fifteen rows, four headers and eleven items, and dispatches taps by
 * position through onRowClick. Value rows open a single-choice dialog that writes the chosen
 * number to SettingsManager. Tool rows broadcast a request tagged with the current sensor's
 * address, and the debug statistics reply comes back as DisplayDebugStatsResponseNotification
 * shown in a dialog. The firmware row asks Parse for the newest image of the sensor's type and
 * compares versions. If the image is newer, the user may confirm; it is then downloaded, decrypted
 * and checked to be a zip before the sensor enters DFU mode and DfuService starts.
 */
package tw.com.quaravio.smartdiaper.ui.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipInputStream;

import no.nordicsemi.android.dfu.DfuServiceInitiator;
import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.R;
import tw.com.quaravio.smartdiaper.bt.PeripheralsManager;
import tw.com.quaravio.smartdiaper.bt.UARTMessaging.UARTEnterDFURequestMessageWriter;
import tw.com.quaravio.smartdiaper.bt.firmware.DfuService;
import tw.com.quaravio.smartdiaper.bt.firmware.FirmwareVersion;
import tw.com.quaravio.smartdiaper.bt.firmware.FirmwareVersionType;
import tw.com.quaravio.smartdiaper.data.local.SensorDeviceManager;
import tw.com.quaravio.smartdiaper.data.local.model.PeripheralManager;
import tw.com.quaravio.smartdiaper.data.local.model.Sensor;
import tw.com.quaravio.smartdiaper.event.InAppMessageID;
import tw.com.quaravio.smartdiaper.ui.BaseFragment;
import tw.com.quaravio.smartdiaper.util.SettingsManager;
import tw.com.quaravio.smartdiaper.util.cryp;

/**
 * The settings list. SettingsAdapter shows rows 2, 6 and 7 with their values and 9 to 14 as
 * actions, so the rows stand at these positions.
 */
public class SettingsFragment extends BaseFragment {
    private static final String TAG = "SettingsFragment";
    /**
     * These must match the order in onCreateView, where the headers at 0, 5, 8 and 12 shift every
     * item. Adding a row therefore means updating these numbers as well as the rows
     * SettingsAdapter treats specially.
     */
    static final int ROW_REMINDERS = 2, ROW_TEMPERATURE_UNIT = 6, ROW_DATA_RATE = 7, ROW_RESET_LEVEL = 9,
            ROW_DEBUG_STATISTICS = 10, ROW_FIRMWARE = 11, ROW_VERSION = 13, ROW_ABOUT = 14;
    /**
     * Minutes between reminders; label() shows each as a minutes value.
     */
    static final int[] REMINDER_MINUTES = {1, 5, 10, 15};
    /**
     * label() shows 1 as Fahrenheit and 0 as Celsius.
     */
    static final int[] TEMPERATURE_UNITS = {0, 1};
    /**
     * Seconds: values under 60 are shown in seconds and the rest in minutes, so 30 shows as 30 s
     * and 120 as 2 min.
     */
    static final int[] DATA_RATE_SECONDS = {3, 5, 10, 30, 60, 120};

    private SettingsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.settings_fragment, null);
        adapter = new SettingsAdapter(getActivity());
        // The second argument is the row's position type in its section; rows given a Settings
        // value are switch rows.
        adapter.addHeader(new RowItem(getString(R.string.settings_alerts), 0));                                                 // 0
        // Rows 1, 3 and 4 are switches with no case in onRowClick, so tapping them does nothing
        // here.
        adapter.addItem(new RowItem(getString(R.string.wet_diaper_alerts), 1, SettingsManager.Settings.WetDiaperAlerts), SettingsAdapter.ITEM_LAYOUT_SWITCH);
        adapter.addItem(new RowItem(getString(R.string.reminder_interval), 2), SettingsAdapter.ITEM_LAYOUT_CHECKBOX);          // 2
        adapter.addItem(new RowItem(getString(R.string.reminder_alerts), 2, SettingsManager.Settings.ReminderAlerts), SettingsAdapter.ITEM_LAYOUT_SWITCH);
        adapter.addItem(new RowItem(getString(R.string.disconnect_alerts), 3, SettingsManager.Settings.DisconnectAlerts), SettingsAdapter.ITEM_LAYOUT_SWITCH);
        adapter.addHeader(new RowItem(getString(R.string.settings_sensor), 0));                                                 // 5
        adapter.addItem(new RowItem(getString(R.string.temperature_unit), 1), SettingsAdapter.ITEM_LAYOUT_CHECKBOX);           // 6
        adapter.addItem(new RowItem(getString(R.string.sensor_data_rate), 3), SettingsAdapter.ITEM_LAYOUT_CHECKBOX);           // 7
        adapter.addHeader(new RowItem(getString(R.string.settings_tools), 0));                                                  // 8
        adapter.addItem(new RowItem(getString(R.string.reset_alarm_level), 1), SettingsAdapter.ITEM_LAYOUT_CHECKBOX);          // 9
        adapter.addItem(new RowItem(getString(R.string.debug_statistics), 2), SettingsAdapter.ITEM_LAYOUT_CHECKBOX);           // 10
        adapter.addItem(new RowItem(getString(R.string.firmware_update), 3), SettingsAdapter.ITEM_LAYOUT_CHECKBOX);            // 11
        adapter.addHeader(new RowItem(getString(R.string.settings_about), 0));                                                  // 12
        // The version text is worked out once, when the list is built.
        adapter.addItem(new RowItem(getString(R.string.version, versionName()), 1), SettingsAdapter.ITEM_LAYOUT_CHECKBOX); // 13
        adapter.addItem(new RowItem(getString(R.string.about), 3), SettingsAdapter.ITEM_LAYOUT_CHECKBOX);                      // 14
        listView.setAdapter(adapter);
        // The position counts header rows too, which is why the ROW_ numbers include them.
        listView.setOnItemClickListener((parent, row, position, id) -> onRowClick(position));
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so a statistics reply that arrives while paused is not
        // shown.
        ContextCompat.registerReceiver(getActivity(), mReceiver,
                new IntentFilter(String.valueOf(InAppMessageID.DisplayDebugStatsResponseNotification)), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mReceiver);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The reply's MSG extra becomes the dialog text.
            message(getString(R.string.debug_statistics), intent.getStringExtra("MSG"));
        }
    };

    void onRowClick(int position) {
        // Header positions and switch rows match no case and are ignored.
        switch (position) {
            case ROW_REMINDERS:
                choose(position, SettingsManager.Settings.TimeBetweenReminders, REMINDER_MINUTES);
                break;
            case ROW_TEMPERATURE_UNIT:
                choose(position, SettingsManager.Settings.TemperatureUnitType, TEMPERATURE_UNITS);
                break;
            case ROW_DATA_RATE:
                choose(position, SettingsManager.Settings.SensorDataRate, DATA_RATE_SECONDS);
                break;
            case ROW_RESET_LEVEL:
                sendForCurrentSensor(InAppMessageID.PeripheralsResetThresholdNotification);
                break;
            case ROW_DEBUG_STATISTICS:
                sendForCurrentSensor(InAppMessageID.DisplayDebugStatsRequestNotification);
                break;
            case ROW_FIRMWARE:
                checkFirmware();
                break;
            case ROW_VERSION:
            // Version and About open the same dialog.
            case ROW_ABOUT:
                message(getString(R.string.app_name), getString(R.string.version, versionName()));
                break;
        }
    }

    private String versionName() {
        try {
            // Read for this app's own package; if that lookup fails, the row shows "?" instead.
            return getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }

    /**
     * For example, TemperatureUnitType 1 gives Fahrenheit and any other value Celsius,
     * SensorDataRate 30 gives 30 seconds, and a reminder of 5 gives 5 minutes.
     */
    private String label(SettingsManager.Settings setting, int value) {
        if (setting == SettingsManager.Settings.TemperatureUnitType)
            return getString(value == 1 ? R.string.text_fahrenheit : R.string.text_celsius);
        if (setting == SettingsManager.Settings.SensorDataRate && value < 60)
            return getString(R.string.item_sec, value);
        // value / 60 is integer division; for the offered 60 and 120 it gives 1 and 2.
        return getString(R.string.item_min, setting == SettingsManager.Settings.SensorDataRate ? value / 60 : value);
    }

    /**
     * A single choice of the values the row can show; only the finish button saves.
     */
    private void choose(int position, SettingsManager.Settings setting, int[] values) {
        String[] labels = new String[values.length];
        // If the stored value is none of the offered ones, the first entry stays selected.
        int selected = 0;
        for (int i = 0; i < values.length; i++) {
            labels[i] = label(setting, values[i]);
            // For example, a stored data rate of 10 selects index 2, the third label.
            if (values[i] == SettingsManager.getInstance().getIntProperty(setting))
                selected = i;
        }
        new MaterialDialog.Builder(getActivity())
                .title(((RowItem) adapter.getItem(position)).getTitle())
                .items((CharSequence[]) labels)
                .itemsCallbackSingleChoice(selected, (dialog, itemView, which, text) -> {
                    // which indexes values directly, because the labels were built in the same
                    // order.
                    SettingsManager.getInstance().setIntProperty(setting, values[which]);
                    // Redraws the list so the row shows its new value.
                    adapter.notifyDataSetChanged();
                    // Returning true accepts the choice.
                    return true;
                })
                .positiveText(getString(R.string.text_finish))
                .negativeText(getString(R.string.text_cancel))
                .show();
    }

    private void message(String title, String text) {
        new MaterialDialog.Builder(getActivity()).title(title).content(text).positiveText(getString(R.string.text_ok)).show();
    }

    private PeripheralManager currentPeripheral() {
        Sensor sensor = SensorDeviceManager.getInstance().getCurrentSensor();
        // The current sensor's UUID is the key for PeripheralsManager. No current sensor and no
        // matching peripheral both lead to the no_sensor dialog and a null result.
        PeripheralManager pm = sensor == null ? null : PeripheralsManager.getInstance().getItem(sensor.getUUID());
        if (pm == null)
            message(getString(R.string.app_name), getString(R.string.no_sensor));
        return pm;
    }

    private void sendForCurrentSensor(InAppMessageID id) {
        PeripheralManager pm = currentPeripheral();
        if (pm == null)
            return;
        Intent intent = new Intent(String.valueOf(id));
        // The address goes in the UUID extra, the same key the other in-app messages use.
        intent.putExtra("UUID", pm.macAddress);
        DiaperApplication.sendInAppBroadcast(intent);
    }

    /**
     * Looks up the newest firmware of the sensor's type on Parse (class Firmware: Type, MajorNumber,
     * MinorNumber, File) and offers it when it is newer than the sensor's.
     */
    private void checkFirmware() {
        PeripheralManager pm = currentPeripheral();
        if (pm == null)
            return;
        // The installed application firmware version; its type selects which images on Parse are
        // considered.
        FirmwareVersion installed = pm.firmwareInfo.getFirmwareVersionNumeric(FirmwareVersionType.AppVersion);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Firmware");
        query.whereEqualTo("Type", installed.type.getValue());
        // Sorting by major and then minor, both descending, puts the newest first; for example
        // 2.1, 1.9 and 1.10 come out as 2.1, 1.10, 1.9.
        query.orderByDescending("MajorNumber");
        query.addDescendingOrder("MinorNumber");
        query.getFirstInBackground((row, e) -> {
            // OBJECT_NOT_FOUND, which means no row matched, is not treated as an error; row is
            // null then and the "none" message below is shown.
            if (e != null && e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                Log.e(TAG, "checkFirmware: ", e);
                message(getString(R.string.firmware_update), getString(R.string.firmware_failed));
                return;
            }
            if (row == null) {
                message(getString(R.string.firmware_update), getString(R.string.firmware_none));
                return;
            }
            // Only MajorNumber and MinorNumber are copied; isNewerThan compares them with the
            // installed version.
            FirmwareVersion latest = new FirmwareVersion();
            latest.major = row.getInt("MajorNumber");
            latest.minor = row.getInt("MinorNumber");
            if (!latest.isNewerThan(installed)) {
                message(getString(R.string.firmware_update), getString(R.string.firmware_up_to_date));
                return;
            }
            new MaterialDialog.Builder(getActivity())
                    .title(getString(R.string.firmware_update))
                    .content(getString(R.string.firmware_new, latest.toString(), installed.toString()))
                    .positiveText(getString(R.string.yes))
                    .negativeText(getString(R.string.text_cancel))
                    .onPositive((dialog, which) -> row.getParseFile("File").getDataInBackground((data, error) -> {
                        if (error != null)
                            message(getString(R.string.firmware_update), getString(R.string.firmware_failed));
                        else
                            updateFirmware(pm, data);
                    }))
                    .show();
        });
    }

    /**
     * A file decrypted with the wrong key is no zip, and DFU takes only a zip.
     */
    static boolean isZip(File file) {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            return zip.getNextEntry() != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Decrypts the downloaded image, puts the sensor in DFU mode and starts Nordic DFU with it.
     */
    void updateFirmware(PeripheralManager pm, byte[] encrypted) {
        // Fixed names in the app's private files directory, so each update overwrites the files of
        // the one before.
        File in = new File(getActivity().getFilesDir(), "firmware.enc");
        File zip = new File(getActivity().getFilesDir(), "firmware.zip");
        try (FileOutputStream out = new FileOutputStream(in)) {
            // If writing fails, the error is only logged; the decrypt result and the zip check
            // below then decide whether to continue.
            out.write(encrypted);
        } catch (IOException e) {
            Log.e(TAG, "updateFirmware: ", e);
        }
        // A result of 0 from decryptZip is treated as failure. Both checks must pass before
        // anything is sent to the sensor, so a file that fails them never puts it into DFU mode.
        if (cryp.decryptZip(in.getPath(), zip.getPath()) == 0 || !isZip(zip)) {
            message(getString(R.string.firmware_update), getString(R.string.firmware_failed));
            return;
        }
        // The DFU-mode request goes out before the DFU service starts with the same address and
        // Bluetooth name.
        pm.sendUARTRequest(new UARTEnterDFURequestMessageWriter());
        new DfuServiceInitiator(pm.macAddress)
                .setDeviceName(pm.bluetoothName)
                .setZip(zip.getPath())
                .start(getActivity(), DfuService.class);
        // This dialog appears as soon as DFU has been started, not when it finishes.
        message(getString(R.string.firmware_update), getString(R.string.firmware_updating));
    }
}

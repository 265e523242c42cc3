/*
 * Shows one sensor's page, found by the UUID kept in the fragment's arguments. refresh looks up
 * the live peripheral and the stored sensor by that UUID, copies the peripheral's profile into the
 * sensor, and hands it and the comfort level to the presenter. The presenter is built with this
 * fragment as its view, and onUpdateData and onChangeFaceLevel are the view callbacks that fill
 * the widgets. While resumed, a receiver re-runs refresh for BLE broadcasts about this sensor. The
 * feedback buttons broadcast in-app messages that carry the same UUID.
 */
package tw.com.quaravio.smartdiaper.ui.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.R;
import tw.com.quaravio.smartdiaper.bt.PeripheralsManager;
import tw.com.quaravio.smartdiaper.data.local.SensorDeviceManager;
import tw.com.quaravio.smartdiaper.data.local.model.PeripheralManager;
import tw.com.quaravio.smartdiaper.data.local.model.Sensor;
import tw.com.quaravio.smartdiaper.event.InAppMessageID;
import tw.com.quaravio.smartdiaper.presenter.IStatusPagePresenter;
import tw.com.quaravio.smartdiaper.presenter.StatusLevel;
import tw.com.quaravio.smartdiaper.presenter.StatusPagePresenterCompl;
import tw.com.quaravio.smartdiaper.ui.BaseFragment;
import tw.com.quaravio.smartdiaper.util.SettingsManager;

/**
 * One sensor's page: the face of its comfort level, its readings and link, and the diaper changed
 * and alarm feedback buttons.
 */
public class StatusPageFragment extends BaseFragment implements IStatusPageView {
    // one face per StatusLevel, in the enum's order GRAY..OVER
    static final int[] FACES = {R.drawable.face_gray, R.drawable.face_blue, R.drawable.face_green,
            R.drawable.face_yellow, R.drawable.face_red, R.drawable.face_over};

    /**
     * Built at field initialisation with this fragment as its view, so it exists before any
     * lifecycle callback runs.
     */
    private final IStatusPagePresenter presenter = new StatusPagePresenterCompl(this);
    private TextView nameView, temperatureView, humidityView, batteryView, connectionView;
    private ImageView faceView;

    /**
     * Only the UUID goes into the arguments, so a recreated fragment keeps its sensor, and every
     * refresh reads current data by that UUID.
     */
    public static StatusPageFragment getInstance(Sensor sensor) {
        StatusPageFragment fragment = new StatusPageFragment();
        Bundle args = new Bundle();
        args.putString("UUID", sensor.getUUID());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs the arguments set by getInstance; a fragment made another way has no arguments and
     * fails here.
     */
    public String getSensorID() {
        return getArguments().getString("UUID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.status_page_fragment, null);
        nameView = view.findViewById(R.id.sensor_name);
        faceView = view.findViewById(R.id.face);
        temperatureView = view.findViewById(R.id.temperature);
        humidityView = view.findViewById(R.id.humidity);
        batteryView = view.findViewById(R.id.battery);
        connectionView = view.findViewById(R.id.connection);
        // Each button sends its message with this page's UUID, so listeners can tell which sensor
        // the feedback is for.
        view.findViewById(R.id.diaper_changed).setOnClickListener(v -> send(InAppMessageID.DiaperChangeNotification));
        view.findViewById(R.id.too_early).setOnClickListener(v -> send(InAppMessageID.AlertTooEarlyNotification));
        view.findViewById(R.id.too_late).setOnClickListener(v -> send(InAppMessageID.AlertTooLateNotification));
        // Runs after every view field is assigned, so the nameView guard in refresh lets the first
        // fill happen.
        refresh();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        // Action strings are the message IDs' String forms, the same form that send and the
        // senders use to build intents.
        filter.addAction(String.valueOf(InAppMessageID.BLEServiceChangedSensorValueNotification));
        filter.addAction(String.valueOf(InAppMessageID.BLEServiceChangedBatteryLevelNotification));
        filter.addAction(String.valueOf(InAppMessageID.BLEServiceChangedStatusNotification));
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver.
        ContextCompat.registerReceiver(getActivity(), mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Catches any change that arrived while paused, when the receiver was unregistered.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(mReceiver);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arrive for every sensor; only those whose UUID matches this page,
            // ignoring letter case, trigger a redraw.
            if (getSensorID().equalsIgnoreCase(intent.getStringExtra("UUID")))
                refresh();
        }
    };

    private void send(InAppMessageID id) {
        Intent intent = new Intent(String.valueOf(id));
        intent.putExtra("UUID", getSensorID());
        DiaperApplication.sendInAppBroadcast(intent);
    }

    /**
     * Copies what the peripheral holds into the page's sensor and shows it.
     */
    private void refresh() {
        PeripheralManager pm = PeripheralsManager.getInstance().getItem(getSensorID());
        Sensor sensor = SensorDeviceManager.getInstance().getItem(getSensorID());
        // Returns quietly when the peripheral or the stored sensor is unknown, or the views are
        // not inflated yet.
        if (pm == null || sensor == null || nameView == null)
            return;
        // The peripheral's values overwrite the stored sensor's, so the presenter sees what the
        // device currently holds.
        sensor.setName(pm.storedName);
        sensor.setAge(pm.ageInMonths);
        sensor.setOriginalAge(pm.originalAgeInMonths);
        sensor.setGender(pm.gender);
        sensor.setSetAgeTimeStamp(pm.ageSetTimeStamp);
        sensor.setLastSoilageTime(pm.lastSoilageTime);
        sensor.setThresholdWeight(pm.diaperComfortLevelManager.getThresholdWeight());
        presenter.updateData(sensor);
        presenter.setFaceLevel(pm.diaperComfortLevelManager.getLevel());
    }

    @Override
    public void onUpdateData(Sensor sensor) {
        PeripheralManager pm = PeripheralsManager.getInstance().getItem(sensor.getUUID());
        nameView.setText(sensor.getName());
        // A unit setting of 1 converts the reading to Fahrenheit, so 35 °C shows as 95; any other
        // value shows Celsius.
        if (SettingsManager.getInstance().getIntProperty(SettingsManager.Settings.TemperatureUnitType) == 1)
            temperatureView.setText(getString(R.string.temperature_fahrenheit, pm.temperature * 9 / 5 + 32));
        else
            temperatureView.setText(getString(R.string.temperature_celsius, pm.temperature));
        humidityView.setText(getString(R.string.humidity, pm.humidity));
        batteryView.setText(getString(R.string.battery, pm.batteryLevel));
        // Only Connected and Connecting have their own text; every other state reads as
        // disconnected.
        switch (pm.getConnectionState()) {
            case Connected:
                connectionView.setText(R.string.state_connected);
                break;
            case Connecting:
                connectionView.setText(R.string.state_connecting);
                break;
            default:
                connectionView.setText(R.string.state_disconnected);
        }
    }

    @Override
    public void onChangeFaceLevel(StatusLevel level) {
        // The ordinal indexes FACES directly, so a StatusLevel added without a matching drawable
        // throws ArrayIndexOutOfBoundsException.
        faceView.setImageResource(FACES[level.ordinal()]);
    }
}

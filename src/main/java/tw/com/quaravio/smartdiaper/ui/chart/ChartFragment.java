/*
 * Shows the current sensor's name with today's alarm and diaper-change counts from EventsManager,
 * refreshed whenever the tab becomes visible. Two buttons open RecordActivity with the daily or
 * weekly log. recordIntent builds the extras for both cases and is static, so MainActivity's date
 * picker reuses it for a chosen day. With no current sensor, the counts show 0 and both log
 * buttons do nothing.
 */
package tw.com.quaravio.smartdiaper.ui.chart;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tw.com.quaravio.smartdiaper.R;
import tw.com.quaravio.smartdiaper.data.local.SensorDeviceManager;
import tw.com.quaravio.smartdiaper.data.local.model.Sensor;
import tw.com.quaravio.smartdiaper.ui.BaseFragment;
import tw.com.quaravio.smartdiaper.ui.record.RecordActivity;
import tw.com.quaravio.smartdiaper.util.EventsManager;

/**
 * Today's alarms and diaper changes of the current sensor, and its daily and weekly logs.
 */
public class ChartFragment extends BaseFragment {

    /**
     * Orders Map.Entry<Date, Integer> entries by their date, oldest first.
     */
    @SuppressWarnings("unchecked")
    public static final Comparator<Object> DATE_ORDER_COMPARATOR = new Comparator<Object>() {
        @Override
        public int compare(Object a, Object b) {
            // The parameters are typed as Object, so an element that is not a Map.Entry with Date
            // keys fails with ClassCastException only when it is compared.
            return ((Map.Entry<Date, Integer>) a).getKey().compareTo(((Map.Entry<Date, Integer>) b).getKey());
        }
    };

    private TextView sensorView, alarmsView, changesView;

    /**
     * Opens a sensor's log: the events of the day that holds this date (Daily) or the alarms and
     * changes of the 7 days up to it (Weekly), in the extras RecordActivity and RecordFragment read.
     */
    public static Intent recordIntent(Context context, String uuid, Date day, EventsManager.EventFrequencyType frequency) {
        EventsManager events = EventsManager.getInstance();
        Intent intent = new Intent(context, RecordActivity.class);
        // The frequency is put in twice with the same value. One key is the app's text_frequency
        // string, which can change with the language; the other is the fixed key FREQUENCY.
        intent.putExtra(context.getString(R.string.text_frequency), frequency.getValue());
        intent.putExtra("FREQUENCY", frequency.getValue());
        if (frequency == EventsManager.EventFrequencyType.Daily) {
            // Daily sends the day's event dates plus a count map, while Weekly sends two count
            // series instead, so a reader has to check FREQUENCY before choosing which extras to
            // read.
            intent.putExtra("EVENT_DATES", events.getDailyEvents(uuid, day));
            intent.putExtra("EVENT_COUNTS", events.getDailyCounts(uuid, day));
        } else {
            intent.putExtra("WEEKLY_ALARMS", events.getWeeklyCounts(uuid, day, EventsManager.EventType.ALARM));
            intent.putExtra("WEEKLY_CHANGES", events.getWeeklyCounts(uuid, day, EventsManager.EventType.DIAPER_CHANGE));
        }
        return intent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root layout parameters are not applied.
        View view = inflater.inflate(R.layout.chart_fragment, null);
        sensorView = view.findViewById(R.id.chart_sensor);
        alarmsView = view.findViewById(R.id.today_alarms);
        changesView = view.findViewById(R.id.today_changes);
        view.findViewById(R.id.daily_log).setOnClickListener(v -> openLog(EventsManager.EventFrequencyType.Daily));
        view.findViewById(R.id.weekly_log).setOnClickListener(v -> openLog(EventsManager.EventFrequencyType.Weekly));
        // Filled here because a visibility hint can arrive before the views exist.
        refresh();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // sensorView is null until onCreateView, so an earlier hint does nothing and the first
        // refresh comes from onCreateView.
        if (isVisibleToUser && sensorView != null)
            refresh();
    }

    private void refresh() {
        Sensor sensor = SensorDeviceManager.getInstance().getCurrentSensor();
        // A type missing from the map is shown as 0 below; for example, a day with 2 alarms and no
        // changes shows 2 and 0.
        HashMap<EventsManager.EventType, Integer> counts = sensor == null ? new HashMap<>()
                : EventsManager.getInstance().getDailyCounts(sensor.getUUID(), new Date());
        sensorView.setText(sensor == null ? getString(R.string.no_sensor) : sensor.getName());
        Integer alarms = counts.get(EventsManager.EventType.ALARM), changes = counts.get(EventsManager.EventType.DIAPER_CHANGE);
        alarmsView.setText(getString(R.string.today_alarms, alarms == null ? 0 : alarms));
        changesView.setText(getString(R.string.today_changes, changes == null ? 0 : changes));
    }

    private void openLog(EventsManager.EventFrequencyType frequency) {
        Sensor sensor = SensorDeviceManager.getInstance().getCurrentSensor();
        // new Date() makes the daily log today's log and the weekly log the 7 days up to today.
        if (sensor != null)
            startActivity(recordIntent(getActivity(), sensor.getUUID(), new Date(), frequency));
    }
}

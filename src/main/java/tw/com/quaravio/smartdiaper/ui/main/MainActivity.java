/*
 * Builds the four tab fragments once into an array indexed by TabIDs values. A ViewPager shows
 * them and keeps every one alive, a tab bar is drawn from the same enum, and the title follows the
 * selected page. A UISetTabNotification broadcast switches pages. An intent carrying a UUID extra,
 * whether at launch or later through onNewIntent, moves to the status tab and shows that sensor.
 * The date picker opens the chosen day's daily log for the current sensor through
 * ChartFragment.recordIntent.
 */
package tw.com.quaravio.smartdiaper.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.joanzapata.iconify.widget.IconTextView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

import tw.com.quaravio.smartdiaper.R;
import tw.com.quaravio.smartdiaper.bt.bleService;
import tw.com.quaravio.smartdiaper.data.local.SensorDeviceManager;
import tw.com.quaravio.smartdiaper.data.local.model.Sensor;
import tw.com.quaravio.smartdiaper.event.InAppMessageID;
import tw.com.quaravio.smartdiaper.ui.BaseActivity;
import tw.com.quaravio.smartdiaper.ui.chart.ChartFragment;
import tw.com.quaravio.smartdiaper.ui.editSensor.EditFragment;
import tw.com.quaravio.smartdiaper.ui.sensor.SensorActivity;
import tw.com.quaravio.smartdiaper.ui.settings.SettingsFragment;
import tw.com.quaravio.smartdiaper.ui.status.StatusFragment;
import tw.com.quaravio.smartdiaper.util.EventsManager;

/**
 * The main screen: the four tabs in TabIDs order, the add-sensor and calendar icons; starts
 * bleService. An extra UUID shows that sensor's page.
 */
public class MainActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {

    @BindView(R.id.title) TextView title;
    @BindView(R.id.add_sensor_device) IconTextView addSensorDevice;
    @BindView(R.id.calendar) IconTextView calendar;

    ViewPager viewPager;
    /**
     * Indexed by TabIDs.getValue(), so the array order, the pager order and the tab bar order all
     * follow TabIDs.
     */
    private final Fragment[] tabs = new Fragment[TabIDs.values().length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        ButterKnife.bind(this);

        // The status and edit tabs come from getInstance(), while the chart and settings tabs are
        // created new here.
        tabs[TabIDs.Status.getValue()] = StatusFragment.getInstance();
        tabs[TabIDs.Chart.getValue()] = new ChartFragment();
        tabs[TabIDs.EditSensor.getValue()] = EditFragment.getInstance();
        tabs[TabIDs.Settings.getValue()] = new SettingsFragment();

        viewPager = findViewById(R.id.main_pager);
        // the deprecated adapter behaviour calls setUserVisibleHint, which EditFragment reads
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Hands out the fragments built in onCreate instead of creating new ones.
                return tabs[position];
            }

            @Override
            public int getCount() {
                return tabs.length;
            }
        });
        // With four tabs the limit is 3, so every page stays created and no tab loses its view
        // when the user swipes away from it.
        viewPager.setOffscreenPageLimit(tabs.length - 1);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // fromInt maps the page index back to its TabIDs value to get the title.
                title.setText(TabIDs.fromInt(position).getTitle());
            }
        });
        // The page listener fires only on changes, not for the first page, so the starting title
        // is set by hand.
        title.setText(TabIDs.Status.getTitle());

        LinearLayout tabBar = findViewById(R.id.tabs);
        for (TabIDs tab : TabIDs.values()) {
            TextView tabView = new TextView(this);
            tabView.setText(tab.getTitle());
            tabView.setGravity(Gravity.CENTER);
            // tab is a fresh variable in each iteration, so each listener jumps to its own page.
            tabView.setOnClickListener(v -> viewPager.setCurrentItem(tab.getValue()));
            // A width of 0 with weight 1 gives every tab an equal share of the bar.
            tabBar.addView(tabView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }

        // Not exported, so only broadcasts from inside the app arrive. It is registered in
        // onCreate and removed in onDestroy, so it also switches tabs while the activity is in the
        // background.
        ContextCompat.registerReceiver(this, mReceiver,
                new IntentFilter(String.valueOf(InAppMessageID.UISetTabNotification)), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Started, not bound; starting a service that is already running does not create a second
        // instance.
        startService(new Intent(this, bleService.class));

        showSensor(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showSensor(intent);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * An extra UUID (from a notification or DFUNotificationActivity) opens that sensor's page,
     * once the status tab has its pages.
     */
    private void showSensor(Intent intent) {
        final String uuid = intent.getStringExtra("UUID");
        if (uuid == null)
            return;
        viewPager.post(() -> {
            // The status tab is selected first and then asked to show the sensor. The cast holds
            // because onCreate fills that slot with StatusFragment.getInstance().
            viewPager.setCurrentItem(TabIDs.Status.getValue());
            ((StatusFragment) tabs[TabIDs.Status.getValue()]).DisplaySensorByUUID(uuid);
        });
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing TAB extra means 0. The number goes through TabIDs.fromInt and back through
            // getValue(), so the page index comes from the enum rather than from the raw number.
            viewPager.setCurrentItem(TabIDs.fromInt(intent.getIntExtra("TAB", 0)).getValue());
        }
    };

    public void onClickAddSensorDevice(View view) {
        startActivity(new Intent(this, SensorActivity.class));
    }

    public void showDatePicker(View view) {
        Calendar now = Calendar.getInstance();
        // Opens on today's date, using Calendar's zero-based month.
        DatePickerDialog.newInstance(this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
                .show(getSupportFragmentManager(), "DatePickerDialog");
    }

    /**
     * The chosen day's log of the current sensor.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        Sensor sensor = SensorDeviceManager.getInstance().getCurrentSensor();
        if (sensor == null)
            return;
        Calendar day = Calendar.getInstance();
        // The month the picker returns is in the zero-based form that Calendar.set expects. The
        // hour and minute of now are kept, and the daily lookup uses the day that holds this
        // moment.
        day.set(year, monthOfYear, dayOfMonth);
        startActivity(ChartFragment.recordIntent(this, sensor.getUUID(), day.getTime(), EventsManager.EventFrequencyType.Daily));
    }
}

/*
 * Shows one pager page and one indicator dot per stored sensor, keeping the pager position, the
 * dot row and the shared sensor list's current index in step. onCreateView binds the views and
 * builds the pages from the stored peripheral records. onResume registers a receiver that adds or
 * removes pages as sensors come and go, queries the Parse "App_version" class for a possible
 * update prompt, and starts a timer that refreshes the adapter. onPause stops that timer, and
 * onDestroyView unregisters the receiver and unbinds the views. Page i and dot i stand for the
 * same sensor because both are added and removed in the same order.
 */
package tw.com.quaravio.smartdiaper.ui.status;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;
import java.util.List;

import tw.com.quaravio.smartdiaper.R;
import tw.com.quaravio.smartdiaper.bt.PeripheralsManager;
import tw.com.quaravio.smartdiaper.data.local.SensorDeviceManager;
import tw.com.quaravio.smartdiaper.data.local.model.PeripheralManager;
import tw.com.quaravio.smartdiaper.data.local.model.Sensor;
import tw.com.quaravio.smartdiaper.event.InAppMessageID;
import tw.com.quaravio.smartdiaper.ui.BaseFragment;
import tw.com.quaravio.smartdiaper.util.Screen;
import tw.com.quaravio.smartdiaper.util.SettingsManager;
import tw.com.quaravio.smartdiaper.util.Utils;

public class StatusFragment extends BaseFragment
implements ViewPager.OnPageChangeListener
{
    private static final String TAG = "StatusFragment";

    /**
     * Filled by the generated binding in onCreateView and set back to null by unbind, which is why
     * the refresh runnable checks it for null.
     */
    @BindView(R.id.viewpager) ViewPager viewPager = null;
    @BindView(R.id.selectSensorView) LinearLayout selectSensorView;

    private Unbinder unbinder;
    /**
     * Index of the dot that is currently lit; onPageScrolled turns it off before lighting the new
     * one, and it starts at 0 to match the pager's first page.
     */
    private int lastPosition = 0;

    /**
     * Shared holder of the sensor list and the current index; scrolling, adding and removing all
     * write its current index.
     */
    private SensorDeviceManager sensorDeviceManager = SensorDeviceManager.getInstance();
    /**
     * A new handler and runnable pair is made on each resume, and onPause removes the callbacks of
     * the current pair.
     */
    private Handler refreshAllHandler = null;
    private Runnable refreshAllRunnable = null;
    private SDFragmentStatePagerAdapter pagerAdapter = null;
    /**
     * Stops a later resume from registering mReceiver a second time; only a successful unregister
     * in onDestroyView resets it.
     */
    private boolean mIsReceiverRegistered = false;
    /**
     * Static, so it is shared by every instance for the life of the process: once one optional
     * update prompt has been shown, later optional prompts are skipped, while forced prompts are
     * not limited by it.
     */
    static int newVersionCheckCount = 0;

    /**
     * Returns a fresh fragment on each call, not a shared one.
     */
    public static StatusFragment getInstance()
    {
        return new StatusFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.status_fragment, null);
        // Binding must come before initViews, which uses viewPager and selectSensorView; the
        // Unbinder is kept so onDestroyView can clear the fields.
        unbinder = ButterKnife.bind(this, view);

        initViews(view);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(!mIsReceiverRegistered) {
            IntentFilter sensorFilter = new IntentFilter();
            // The actions are the numeric message IDs turned into text, the same strings the
            // receiver compares against.
            sensorFilter.addAction(String.valueOf(InAppMessageID.PeripheralAddNotification));
            sensorFilter.addAction(String.valueOf(InAppMessageID.PeripheralRemoveNotification));
            // Not exported, so only broadcasts sent from inside this app reach the receiver.
            ContextCompat.registerReceiver(getActivity(), mReceiver, sensorFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            mIsReceiverRegistered = true;
        }

        // Runs on every resume, so a forced-update dialog can appear again each time the fragment
        // comes back.
        checkToUpdateAppVersion();

        // Set up refresh handler
        refreshAllHandler = new Handler();
        refreshAllRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The runnable can fire after unbind has cleared viewPager, so both fields are
                // checked first.
                if(pagerAdapter != null && viewPager != null)
                {
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.refreshDrawableState();
                }

                // Reposting itself makes the refresh repeat until onPause removes it.
                refreshAllHandler.postDelayed(this, 60 * 1000); // check 1 times per minute
            }
        };
        // First refresh comes 10 s after resume, then every 60 s: a resume at 0 s refreshes at 10
        // s, 70 s, 130 s and so on.
        refreshAllHandler.postDelayed(refreshAllRunnable, 10 * 1000);
    }

    /**
     * Skipped for hospital trial builds; otherwise it queries Android entries in the background,
     * and the callback may run after the fragment has been detached.
     */
    void checkToUpdateAppVersion(){
        if(SettingsManager.IS_HOSPITAL_TRIAL_VERSION){
            Log.w("MainActivity", "checkToUpdateAppVersion: hosptial test version, abandon app store check");
            return;
        }
        ParseQuery<ParseObject> query = ParseQuery.getQuery("App_version");
        query.whereEqualTo("OperatingSystem", "Android");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> appVersionInfoList, ParseException e) {
                if (e == null) {
                    Log.d("appVersionInfo", "Retrieved " + appVersionInfoList.size() + " app versions");
                    for (ParseObject appVersionInfo : appVersionInfoList) {
                        // Only entries whose MinorNumber exceeds 29 set useSTA or raise a prompt,
                        // the prompt only while this fragment is still attached. Every matching
                        // entry is handled in turn, so several matches can stack several dialogs.
                        if (appVersionInfo.getInt("MinorNumber") > 29) {
                            // Set before the isAdded check, so useSTA still changes while
                            // detached, and the last matching entry processed decides its value.
                            SettingsManager.getInstance().useSTA = appVersionInfo.getBoolean("useSTAID");
                            // getActivity and getString need an attached fragment, so a detached
                            // fragment skips the dialog but keeps looping.
                            if (!isAdded()) continue;
                            // A forced update gives no way to decline and does not touch
                            // newVersionCheckCount, so it is shown every time it matches.
                            if(true == appVersionInfo.getBoolean("forceUpdate")){
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(R.string.new_version_released));
                                builder.setMessage(getString(R.string.new_version_update_required));

                                builder.setPositiveButton(getString(R.string.go_to_app_store), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The activity is read when the button is clicked, not
                                        // when the dialog is built.
                                        final String appPackageName = getActivity().getPackageName();
                                        try {
                                            // The market scheme opens the store app; if no app
                                            // handles it, ActivityNotFoundException sends the user
                                            // to the web page for the same package instead.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                    }
                                });

                                // Back and outside taps do not close it, leaving the store button
                                // as the only way out.
                                builder.setCancelable(false);

                                // Create the alert dialog and show it
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }else{
                                if (newVersionCheckCount > 0) {
                                    // This returns from done, not just the loop, so no later entry
                                    // in the list is processed, including its useSTA value.
                                    return;
                                }
                                // Counted before showing: the first optional match moves the count
                                // from 0 to 1 and shows the dialog, and any later optional match
                                // returns above.
                                newVersionCheckCount++;

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(R.string.new_version_released));
                                builder.setMessage(String.format(getString(R.string.new_version_update_optional)));

                                builder.setPositiveButton(getString(R.string.go_to_app_store), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        final String appPackageName = getActivity().getPackageName();
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                    }
                                });

                                // The optional prompt may be dismissed, and the no-thanks button
                                // does nothing beyond closing it.
                                builder.setCancelable(true);
                                builder.setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                });

                                // Create the alert dialog and show it
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    }
                } else {
                    // On a failed query only a log line is written and useSTA keeps its previous
                    // value.
                    Log.d("MainActivity", "Error getting data from server: " + e.getMessage());

                }
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops the pending refresh so it cannot run while the fragment is paused; the next resume
        // posts a new one.
        if(refreshAllHandler != null)
            refreshAllHandler.removeCallbacks(refreshAllRunnable);
    }

    @Override
    public void onDestroyView()
    {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, so the flag is reset only when unregistering succeeds.
            getActivity().unregisterReceiver(mReceiver);
            mIsReceiverRegistered = false;
        } catch (Exception e){
            //Ignore
        }

        super.onDestroyView();

        // Clears viewPager and selectSensorView to null, after which only null-checked code may
        // touch them.
        if(unbinder != null)
            unbinder.unbind();
    }

    private void initViews(View view)
    {
        // Pages live in this fragment's child fragment manager, so they go and come with its view.
        pagerAdapter = new SDFragmentStatePagerAdapter(getChildFragmentManager());

        // create fragments dynamically
        InitializePageFragments();

        // The adapter is attached only after all pages are added, so the pager's current item is
        // still 0 while the first dots are created.
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to 10 pages on each side of the current one alive instead of rebuilding them
        // while swiping.
        viewPager.setOffscreenPageLimit(10);
        // This listener is what moves the lit dot and the shared current index.
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * Like InitializePageFragments, but only peripherals that Utils reports as connected are
     * passed to sensorDeviceManager, and pages and dots are added only when at least one is
     * connected.
     */
    private void InitializePageFragments_Both()
    {
        PeripheralsManager sensors = PeripheralsManager.getInstance();
        boolean connected = false;

        for(PeripheralManager pm : sensors.get())
        {
            // The MAC address is lowercased for the connection check, while the lookups below use
            // it as stored.
            if(Utils.checkDeviceConnected(getActivity(), pm.macAddress.toLowerCase()))
            {
                Sensor device = sensorDeviceManager.getItem(pm.macAddress);
                if(device == null)
                {
                    device = new Sensor(pm.macAddress, pm.storedName);
                    device.setAddedAt(pm.addedAt);
                    device.setGender(pm.gender);
                    device.setAge(pm.ageInMonths);
                    device.setOriginalAge(pm.originalAgeInMonths);
                    device.setSetAgeTimeStamp(pm.ageSetTimeStamp);
                    device.setLastSoilageTime(pm.lastSoilageTime);
                    device.setThresholdWeight(pm.diaperComfortLevelManager.getThresholdWeight());
                }
                sensorDeviceManager.setBySensorID(device);
                connected = true;
            }
        }

        if(connected)
        {
            // Pages and dots are built from the whole sensorDeviceManager list, not only the
            // sensors found connected above.
            for(Sensor d : sensorDeviceManager.get())
            {
                pagerAdapter.addPage(d);
            }

            for(int i = 0; i < sensorDeviceManager.size(); i ++)
            {
                addSelectSensorViewPoint(sensorDeviceManager.get().get(i));
            }
        }
    }


    /**
     * For every stored peripheral, reuses the known Sensor or builds one from the peripheral
     * record, hands it to setBySensorID, then adds one page and one dot per sensor in the
     * manager's list order.
     */
    private void InitializePageFragments()
    {
        PeripheralsManager sensors = PeripheralsManager.getInstance();

        for(PeripheralManager pm : sensors.get())
        {
            Sensor device = sensorDeviceManager.getItem(pm.macAddress);
            // A new Sensor copies the stored name, age, gender, timestamps and comfort threshold
            // from the peripheral record.
            if(device == null)
            {
                device = new Sensor(pm.macAddress, pm.storedName);
                device.setAddedAt(pm.addedAt);
                device.setGender(pm.gender);
                device.setAge(pm.ageInMonths);
                device.setOriginalAge(pm.originalAgeInMonths);
                device.setSetAgeTimeStamp(pm.ageSetTimeStamp);
                device.setLastSoilageTime(pm.lastSoilageTime);
                device.setThresholdWeight(pm.diaperComfortLevelManager.getThresholdWeight());
            }
            sensorDeviceManager.setBySensorID(device);
        }

        for(Sensor d : sensorDeviceManager.get())
        {
            pagerAdapter.addPage(d);
        }

        // Dots follow the same list order as the pages, which keeps dot i matched with page i.
        for(int i = 0; i < sensorDeviceManager.size(); i ++)
        {
            addSelectSensorViewPoint(sensorDeviceManager.get().get(i));
        }
    }

    /**
     * Compares case-insensitively against each page's sensor ID; if several match, the last one
     * wins, and with no match nothing moves.
     */
    public void DisplaySensorByUUID(String UUID)
    {
        for(int i = 0; i < pagerAdapter.getCount(); i ++)
        {
            // The adapter must hand back StatusPageFragment pages, or this cast fails.
            StatusPageFragment spf = (StatusPageFragment) pagerAdapter.getItem(i);

            if(spf.getSensorID().toLowerCase().equals(UUID.toLowerCase()))
            {
                // The manager's index is set first, and the pager is then moved to what the
                // manager reports.
                sensorDeviceManager.setCurrentIndex(i);
                viewPager.setCurrentItem(sensorDeviceManager.getCurrentIndex());
                viewPager.refreshDrawableState();
            }
        }
    }

    /***
     * Message Receiver
     ***/
    protected final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals(String.valueOf(InAppMessageID.PeripheralAddNotification)))
            {
                // The UUID extra carries the MAC address used as the sensor key.
                String mac = intent.getStringExtra("UUID");

                // A sensor already known to the manager is reused rather than rebuilt from the
                // extras.
                Sensor addedSensor = sensorDeviceManager.getItem(mac);

                if(addedSensor == null)
                {
                    // get the sensor info from the intent
                    String name = intent.getStringExtra("NAME");
                    // If no AGE extra is sent, the age defaults to 6 months.
                    int ageInMonths = intent.getIntExtra("AGE", 6);

                    // create sensor
                    addedSensor = new Sensor(mac, name);
                    addedSensor.setAge(ageInMonths);
                    addedSensor.setSetAgeTimeStamp(new Date());
                    addedSensor.setGender(intent.getStringExtra("GENDER"));
                    // New sensors from a broadcast start with a threshold of 0, unlike those built
                    // from stored records, which take it from the comfort level manager.
                    addedSensor.setThresholdWeight(0);
                }
                sensorDeviceManager.setBySensorID(addedSensor);
                // Adding the page is a no-op when a page for this sensor already exists.
                AddStatusPageFragmentForSensor(addedSensor);
            }
            else if(intent.getAction().equals(String.valueOf(InAppMessageID.PeripheralRemoveNotification)))
            {
                String mac = intent.getStringExtra("UUID");
                RemoveSensorFragment(mac);
            }
        }
    };

    /***
     * Page adapter related
     ***/

    private void AddStatusPageFragmentForSensor(Sensor sensor)
    {
        // A linear scan for an existing page with the same sensor ID, compared case-insensitively.
        for(int i = 0; i < pagerAdapter.getCount(); i ++)
        {
            StatusPageFragment s = (StatusPageFragment) pagerAdapter.getItem(i);

            // if the sensor is already been added before, nothing will be done.
            if(s.getSensorID().toLowerCase().equals(sensor.getUUID().toLowerCase()))
            {
               return;
            }
        }

        pagerAdapter.addPage(sensor);
        // The adapter is notified right after the page is added, before the pager is moved to it.
        pagerAdapter.notifyDataSetChanged();

        Log.d(TAG, "AddStatusPageFragmentForSensor: sensor count: " + sensorDeviceManager.size());
        // Moves to the last slot of the manager list, so with 3 sensors the current index becomes
        // 2.
        sensorDeviceManager.setCurrentIndex(sensorDeviceManager.size() - 1);
        viewPager.setCurrentItem(sensorDeviceManager.getCurrentIndex());
        // The dot is added after the pager moves, so its lit state is computed against the new
        // current item.
        addSelectSensorViewPoint(sensor);
        viewPager.refreshDrawableState();

        Log.d("SDPA ", "after add: " + sensorDeviceManager.getCurrentIndex() + " " + viewPager.getCurrentItem());
        Log.d("SDPA ", "after add total: " + sensorDeviceManager.size() + " " + pagerAdapter.getCount());
    }

    private void RemoveSensorFragment(String mac)
    {
        for(int i = pagerAdapter.getCount()-1; i >= 0; i --) // walk backwards to remove item from list
        {
            // Removing at index i shifts only pages after i, which have already been visited.
            StatusPageFragment s = (StatusPageFragment) pagerAdapter.getItem(i);

            // only the page of the matching sensor is removed
            if(s.getSensorID().toLowerCase().equals(mac.toLowerCase()))
            {
               // remove the sensor
                sensorDeviceManager.remove(mac);
                // The page and the dot at the same index go together, keeping the dot row aligned
                // with the pages.
                pagerAdapter.deletePage(i);
                selectSensorView.removeViewAt(i);
                pagerAdapter.notifyDataSetChanged();

                // The pager moves to whatever current index the manager holds after the removal.
                viewPager.setCurrentItem(sensorDeviceManager.getCurrentIndex());
                viewPager.refreshDrawableState();
            }
        }

        Log.d("SDPA ", "after remove: " + sensorDeviceManager.getCurrentIndex() + " " + viewPager.getCurrentItem());
        Log.d("SDPA ", "after remove total: " + sensorDeviceManager.size() + " " + pagerAdapter.getCount());
    }

    /***
     * Select View Related
     ***/

    private void addSelectSensorViewPoint(Sensor device)
    {
        // Each dot is a 30 dp square with the same margin on all four sides.
        View selectSensorPoint = new View(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                Screen.convertDIPToPixels(getContext(), 30),
                Screen.convertDIPToPixels(getContext(), 30));
        layoutParams.setMargins((int) getResources().getDimension(R.dimen.status_icon_font_margin),
                (int) getResources().getDimension(R.dimen.status_icon_font_margin),
                (int) getResources().getDimension(R.dimen.status_icon_font_margin),
                (int) getResources().getDimension(R.dimen.status_icon_font_margin));
        selectSensorPoint.setLayoutParams(layoutParams);

        // Lit only when the sensor's position in the manager list equals the pager's current item;
        // a sensor missing from the list gives -1 and stays unlit.
        setSelectSensorViewPointColor(selectSensorPoint, sensorDeviceManager.get().indexOf(device) == viewPager.getCurrentItem());  // Set the default one
        selectSensorView.addView(selectSensorPoint);
    }

    /**
     * Called repeatedly while a page moves, with position being the leftmost page on screen, so
     * the lit dot and current index follow that page.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        synchronized(this)
        {
            // getChildAt returns null for an index with no dot, and setSelectSensorViewPointColor
            // ignores null.
            View disableView = selectSensorView.getChildAt(lastPosition);
            View enableView = selectSensorView.getChildAt(position);

            setSelectSensorViewPointColor(disableView, false);
            setSelectSensorViewPointColor(enableView, true);

            sensorDeviceManager.setCurrentIndex(position);

            Log.d(TAG, "onPageScrolled: Scrolled from " + lastPosition + " to " + position);
            // Remembered so the next call can turn this dot off.
            lastPosition = position;
        }
    }

    @Override
    public void onPageSelected(int position)
    {
        // Only redraws; dot and index updates happen in onPageScrolled.
        viewPager.refreshDrawableState();

        Log.d("", "onPageSelected: ");
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    private void setSelectSensorViewPointColor(View v, boolean enable)
    {
        // A missing dot is skipped, which covers the out-of-range lookups in onPageScrolled.
        if(v == null) return;

        if(enable)
            v.setBackgroundResource(R.drawable.circle_enable);
        else
            v.setBackgroundResource(R.drawable.circle_disable);
    }
}

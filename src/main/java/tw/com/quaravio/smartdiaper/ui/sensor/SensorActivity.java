/*
 * Hosts the sensor scan screen. On creation it shows the scan fragment, starts a Bluetooth scan
 * through the shared client, and schedules a handler task that restarts scanning every 8 seconds
 * if it has stopped. Other code can read a static reference to the live instance and a
 * resume/pause status; both are kept current by lifecycle callbacks. onDestroy stops scanning and
 * cancels the task.
 */
package tw.com.quaravio.smartdiaper.ui.sensor;

import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import tw.com.quaravio.smartdiaper.R;
import tw.com.quaravio.smartdiaper.data.local.model.RxBleClientSingleton;
import tw.com.quaravio.smartdiaper.ui.BaseActivity;

public class SensorActivity extends BaseActivity {

    public static final int DEF_MODE_onResume = 1;
    public static final int DEF_MODE_onPause  = 2;
    private static SensorActivity mInstance;
    private Fragment sensorAddFragment;
    private SensorScannFragment sensorScannFragment;
    /**
     * Stays -1 until the first onPostResume, then switches between DEF_MODE_onResume and
     * DEF_MODE_onPause.
     */
    private int  mStatus = -1;
    private final int DEF_DISCOVERY_DEVICE = 8000;

    @BindView(R.id.title) TextView title;

    public static SensorActivity getInstance() {
        return mInstance;
    }
    public int getCurStatus() {
        return mStatus;
    }

    private Handler   mhDiscovery;
    private Runnable mRunDiscovery;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sensor_activity);

        mInstance = this;
        ButterKnife.bind(this);

        title.setText(getString(R.string.look_for_new_sensors));

        if (sensorScannFragment == null) {
            sensorScannFragment = SensorScannFragment.getInstance();
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.sensor_content, sensorScannFragment).commit();

        // The handler is created on the main thread in onCreate, so the periodic task also runs
        // there.
        mhDiscovery = new Handler();

        mRunDiscovery = new Runnable() {

            @Override
            public void run() {
                if(!RxBleClientSingleton.getInstance().isScanning()) {
                    RxBleClientSingleton.getInstance().scanForDevices(true);
                }
                // The task re-posts itself, which keeps the 8000 ms cycle going until onDestroy
                // removes it.
                mhDiscovery.postDelayed(mRunDiscovery, DEF_DISCOVERY_DEVICE);
            }
        };

        mhDiscovery.postDelayed(mRunDiscovery, DEF_DISCOVERY_DEVICE);

        RxBleClientSingleton.getInstance().scanForDevices(true);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mStatus = DEF_MODE_onResume;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mStatus = DEF_MODE_onPause;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared here so that getInstance returns null once the activity is gone.
        mInstance = null;
        if((mhDiscovery != null)&&(mRunDiscovery != null)) {
            RxBleClientSingleton.getInstance().scanForDevices(false);
            mhDiscovery.removeCallbacks(mRunDiscovery);
        }
    }

    @Override
    public void onBackPressed() {
        final FragmentManager fm = getFragmentManager();
        // If the framework fragment manager's back stack has entries, one is popped; only an empty
        // stack lets the activity close.
        if (fm.getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            fm.popBackStack();
        }
    }
}

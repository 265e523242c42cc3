package tw.com.quaravio.smartdiaper.bt.firmware;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The app's Nordic DFU service; its notification opens DFUNotificationActivity.
 */
public class DfuService extends DfuBaseService
{
    @Override
    protected Class<? extends Activity> getNotificationTarget()
    {
        return DFUNotificationActivity.class;
    }
}

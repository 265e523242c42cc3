package tw.com.quaravio.smartdiaper.bt;

import android.content.Context;

import tw.com.quaravio.smartdiaper.data.local.model.RxBleClientSingleton;

/**
 * The app's UART link as a whole: the links themselves are each PeripheralManager's.
 */
public class BluetoothLeUart
{
    public BluetoothLeUart(Context context)
    {
    }

    /**
     * Stops all scanning, the periodic one included.
     */
    public void stopBluetooth()
    {
        RxBleClientSingleton.getInstance().stopScanPeriodically();
        RxBleClientSingleton.getInstance().scanForDevices(false);
    }
}

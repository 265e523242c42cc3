/*
 * Keeps one shared list of PeripheralManager objects, loaded from PeripheralsDataStorageManager
 * when the singleton is first requested. Lookups and list changes run under the instance lock,
 * while get() returns a copy so callers can walk or change the list outside that lock. Adding a
 * peripheral with a new address broadcasts PeripheralAddNotification in-app. Removal disconnects
 * the peripheral first, then deletes its stored data, then drops it from the list.
 */
package tw.com.quaravio.smartdiaper.bt;

import android.content.Intent;

import java.util.ArrayList;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.data.local.model.PeripheralManager;
import tw.com.quaravio.smartdiaper.data.local.model.PeripheralsDataStorageManager;
import tw.com.quaravio.smartdiaper.event.InAppMessageID;

/**
 * Every peripheral the app knows, starting with the stored ones.
 */
public class PeripheralsManager
{
    private static PeripheralsManager instance;
    private final ArrayList<PeripheralManager> peripherals;

    private PeripheralsManager()
    {
        // The starting set is exactly what loadPeripherals returns, so peripherals saved earlier
        // reappear after a restart.
        peripherals = PeripheralsDataStorageManager.loadPeripherals();
    }

    /**
     * The method is synchronized, so two threads asking at once cannot create two instances that
     * each load their own list.
     */
    public static synchronized PeripheralsManager getInstance()
    {
        if (instance == null)
            instance = new PeripheralsManager();
        return instance;
    }

    /**
     * A copy, so callers may remove while they walk it.
     */
    public synchronized ArrayList<PeripheralManager> get()
    {
        return new ArrayList<>(peripherals);
    }

    /**
     * By ID (the address), in any case; null when unknown.
     */
    public synchronized PeripheralManager getItem(String id)
    {
        for (PeripheralManager pm : peripherals)
        {
            // A null id matches no entry, because equalsIgnoreCase returns false for null, so the
            // method returns null.
            if (pm.macAddress.equalsIgnoreCase(id))
                return pm;
        }
        return null;
    }

    public synchronized PeripheralManager getItemByBTName(String btName)
    {
        for (PeripheralManager pm : peripherals)
        {
            // Unlike getItem, this match is case-sensitive. Every unnamed peripheral keeps the
            // default "UNKNOWN", so the first such entry in list order is the one returned.
            if (pm.bluetoothName.equals(btName))
                return pm;
        }
        return null;
    }

    /**
     * Keeps this peripheral under its ID; a new one is announced with PeripheralAddNotification.
     */
    public void setByPeripheralManagerID(PeripheralManager pm)
    {
        synchronized (this)
        {
            for (int i = 0; i < peripherals.size(); i++)
            {
                // A match by identity or by address replaces the entry in place, so the list order
                // is kept; for example, "aa:bb" replaces a stored "AA:BB".
                if (peripherals.get(i) == pm || peripherals.get(i).macAddress.equalsIgnoreCase(pm.macAddress))
                {
                    peripherals.set(i, pm);
                    // Returning here skips the broadcast, so only a peripheral new to the list is
                    // announced.
                    return;
                }
            }
            peripherals.add(pm);
        }
        // The broadcast is sent after the lock is released, so receivers that call back into this
        // manager do not run while it is held.
        Intent intent = new Intent(String.valueOf(InAppMessageID.PeripheralAddNotification));
        intent.putExtra("UUID", pm.macAddress);
        intent.putExtra("NAME", pm.storedName);
        intent.putExtra("AGE", pm.ageInMonths);
        intent.putExtra("GENDER", pm.gender);
        DiaperApplication.sendInAppBroadcast(intent);
    }

    /**
     * Disconnects the peripheral and forgets it, stored data included.
     */
    public void remove(String id)
    {
        PeripheralManager pm = getItem(id);
        if (pm == null)
            return;
        // Disconnect runs before the entry is dropped, so its Disconnected state change and
        // broadcast still go out for this peripheral.
        pm.Disconnect();
        PeripheralsDataStorageManager.removePeripheralData(pm.macAddress);
        synchronized (this)
        {
            peripherals.remove(pm);
        }
    }

    public void DisconnectAll()
    {
        // Iterating the copy means no Disconnect call runs while the lock is held.
        for (PeripheralManager pm : get())
            pm.Disconnect();
    }
}

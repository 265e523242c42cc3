/*
 * Reports whether an address appears in the connected-address list that TinyDB stores under a
 * fixed key; an empty list always gives false.
 */
package tw.com.quaravio.smartdiaper.util;

import android.content.Context;

import java.util.ArrayList;

public class Utils {

    public static boolean checkDeviceConnected(Context context, String address) {
        TinyDB tinyDB = new TinyDB(context);
        ArrayList<String> connectedAddressList = tinyDB.getListString("tinydb_ble_connected_device_address");

        if (connectedAddressList.size() > 0 && connectedAddressList.contains(address)) {
            return true;
        } else {
            return false;
        }
    }
}

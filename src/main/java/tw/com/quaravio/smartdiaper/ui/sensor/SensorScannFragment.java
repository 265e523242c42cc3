/*
 * Collects UIDeviceAddedNotification broadcasts into two parallel lists of addresses and names. It
 * skips addresses already listed and names that PeripheralsManager already holds. Each change
 * rebuilds the whole list, and a loading view shows while RxBleClientSingleton reports a scan. A
 * tap broadcasts BLEConnectToPeripheralNotification for that row and swaps SensorAddFragment into
 * sensor_content, passing the address and Bluetooth name as arguments.
 */
package tw.com.quaravio.smartdiaper.ui.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.R;
import tw.com.quaravio.smartdiaper.bt.PeripheralsManager;
import tw.com.quaravio.smartdiaper.data.local.model.RxBleClientSingleton;
import tw.com.quaravio.smartdiaper.event.InAppMessageID;
import tw.com.quaravio.smartdiaper.ui.BaseFragment;

/**
 * Lists the sensors the scan finds that the app does not hold yet; a tap connects to one and
 * opens SensorAddFragment for it.
 */
public class SensorScannFragment extends BaseFragment {
    private ListView listView;
    private SemiCircleLoadingView loadingView;
    /**
     * addresses and names stay index-aligned: both are appended together, and a row position
     * indexes both lists.
     */
    private final ArrayList<String> addresses = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();

    public static SensorScannFragment getInstance() {
        return new SensorScannFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sensor_scann_fragment, null);
        listView = view.findViewById(R.id.list);
        loadingView = view.findViewById(R.id.loading);
        listView.setOnItemClickListener((parent, row, position, id) -> connect(position));
        showRows();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so a sensor seen while paused is listed
        // only if it is reported again.
        ContextCompat.registerReceiver(getActivity(), mReceiver,
                new IntentFilter(String.valueOf(InAppMessageID.UIDeviceAddedNotification)), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Runs again here so the loading view matches a scan that started or stopped while the
        // fragment was paused.
        showRows();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mReceiver);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra("UUID");
            String name = intent.getStringExtra("NAME");
            // The name check strips "OTA" just as RxBleClientSingleton does, so a sensor that is
            // already held is not offered again under that variant of its name.
            if (addresses.contains(address) || PeripheralsManager.getInstance().getItemByBTName(name.replace("OTA", "")) != null)
                return;
            addresses.add(address);
            names.add(name);
            showRows();
        }
    };

    /**
     * One section: the first row is type 1, the middle ones 2, the last 3, a single row 4.
     */
    private void showRows() {
        SensorScannAdapter adapter = new SensorScannAdapter(getActivity());
        for (int i = 0; i < names.size(); i++) {
            // For example, three sensors give types 1, 2 and 3, and two sensors give 1 and 3.
            int type = names.size() == 1 ? 4 : (i == 0 ? 1 : (i == names.size() - 1 ? 3 : 2));
            adapter.addItem(new RowItem(names.get(i), type), SensorScannAdapter.ITEM_LAYOUT_BASE);
        }
        // A new adapter every time, so the rows always match the two lists exactly.
        listView.setAdapter(adapter);
        loadingView.setVisibility(RxBleClientSingleton.getInstance().isScanning() ? View.VISIBLE : View.GONE);
    }

    private void connect(int position) {
        Intent intent = new Intent(String.valueOf(InAppMessageID.BLEConnectToPeripheralNotification));
        intent.putExtra("UUID", addresses.get(position));
        intent.putExtra("NAME", names.get(position));
        // The connect request goes out first; SensorAddFragment then receives the same address
        // together with the Bluetooth name.
        DiaperApplication.sendInAppBroadcast(intent);

        SensorAddFragment fragment = SensorAddFragment.getInstance();
        Bundle args = new Bundle();
        args.putString("UUID", addresses.get(position));
        args.putString("BT_NAME", names.get(position));
        fragment.setArguments(args);
        // Not added to the back stack, so this list is not kept to return to.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.sensor_content, fragment).commit();
    }
}

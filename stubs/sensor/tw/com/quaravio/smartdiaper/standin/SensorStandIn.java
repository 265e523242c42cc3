package tw.com.quaravio.smartdiaper.standin;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.location.LocationManager;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the diaper sensor (a device, not rebuilt here). It plays one sensor through
 * Robolectric's Bluetooth shadows only: it advertises its name and the UART service, accepts a
 * GATT connection, records every request frame the app writes to RX and answers on TX with
 * frames (AA len id body checksum) built from the readings the run sets:
 * 0x01 data request -> 0x81 data report (temperature x100, humidity x1000, battery ADC),
 * 0x04 version request -> 0x84 (type byte, version chars with digits as numbers),
 * 0x06 unique-ID request -> 0x86 (the ID bytes), 0x03 enter DFU -> 0x83.
 */
public final class SensorStandIn {
    public static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final BluetoothDevice device;
    public volatile float temperature = 36.5f;
    public volatile float humidity = 40f;
    public volatile int batteryAdc = 800;
    public volatile String firmwareVersion = "Fv1.2";
    public volatile byte[] uniqueId = {0x0a, (byte) 0xab, 0x12, 0x34};
    /** Every request frame the app wrote, in order. */
    public final List<byte[]> requests = new CopyOnWriteArrayList<>();

    final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX, PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE);
    final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX, PROPERTY_NOTIFY, PERMISSION_READ);
    volatile BluetoothGatt gatt;
    volatile BluetoothGattCallback app;

    public SensorStandIn(String name, String address) {
        this.name = name;
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(application.getSystemService(LocationManager.class)).setLocationEnabled(true);
        BluetoothAdapter adapter = application.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        tx.addDescriptor(new BluetoothGattDescriptor(CCC, PERMISSION_READ | PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(advertisement(name)), -60, SystemClock.elapsedRealtimeNanos()));
    }

    /** Request frames with this message id. */
    public long requestsWithId(int id) {
        return requests.stream().filter(r -> (r[2] & 0xFF) == id).count();
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** The sensor's periodic report: a data frame of the current readings. */
    public void sendData() {
        notifyTx(dataFrame());
    }

    byte[] dataFrame() {
        ByteBuffer body = ByteBuffer.allocate(10).order(ByteOrder.BIG_ENDIAN);
        body.putInt(Math.round(temperature * 100)).putInt(Math.round(humidity * 1000)).putShort((short) batteryAdc);
        return frame(0x81, body.array());
    }

    /** Builds AA len id body checksum; the checksum makes len + id + body + checksum 0 mod 256. */
    public static byte[] frame(int id, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(body.length + 1);
        out.write(id);
        out.write(body, 0, body.length);
        int sum = body.length + 1 + id;
        for (byte b : body) sum += b;
        out.write(-sum & 0xFF);
        return out.toByteArray();
    }

    byte[] answer(byte[] request) {
        switch (request[2] & 0xFF) {
            case 0x01:
                return dataFrame();
            case 0x03:
                return frame(0x83, new byte[] {0});
            case 0x04:
                ByteArrayOutputStream version = new ByteArrayOutputStream();
                version.write(request[3]);
                for (char c : firmwareVersion.toCharArray()) {
                    if (Character.isDigit(c)) version.write(c - '0');   // digits travel as numbers
                    else if (c != '.') version.write(c);
                }
                return frame(0x84, version.toByteArray());
            case 0x06:
                return frame(0x86, uniqueId);
            default:
                return null;
        }
    }

    private void onConnectGatt(BluetoothGatt g) {
        gatt = g;
        tx.getDescriptor(CCC).setValue(null);
        ShadowBluetoothGatt sg = shadowOf(g);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(tx);
        app = sg.getGattCallback();
        sg.setGattCallback(new Peripheral());
        sg.notifyConnection(device.getAddress());
    }

    /** Sits between the shadow and the app's callback so the sensor sees the writes to RX. */
    private final class Peripheral extends BluetoothGattCallback {
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] request = c.getValue();
            app.onCharacteristicWrite(g, c, status);
            if (status == BluetoothGatt.GATT_SUCCESS && c.getUuid().equals(RX)) {
                requests.add(request);
                byte[] reply = answer(request);
                if (reply != null) notifyTx(reply);
            }
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int s, int n) { app.onConnectionStateChange(g, s, n); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int s) { app.onServicesDiscovered(g, s); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { app.onDescriptorWrite(g, d, s); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int s) { app.onDescriptorRead(g, d, s); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { app.onCharacteristicRead(g, c, s); }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int s) { app.onMtuChanged(g, mtu, s); }
        @Override public void onReadRemoteRssi(BluetoothGatt g, int rssi, int s) { app.onReadRemoteRssi(g, rssi, s); }
    }

    /** The sensor goes out of reach: the link drops. */
    public void goAway() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Sensor -> app notification on TX. */
    public void notifyTx(byte[] value) {
        tx.setValue(value);   // RxAndroidBle 1.x reads getValue() in the 2-argument callback
        app.onCharacteristicChanged(gatt, tx, value);
    }

    /** Flags, complete local name, 128-bit service UUID. */
    static byte[] advertisement(String name) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(3 + 2 + n.length + 18).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] {2, 0x01, 0x06});
        b.put((byte) (n.length + 1)).put((byte) 0x09).put(n);
        b.put((byte) 17).put((byte) 0x07);
        b.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        return b.array();
    }
}

/*
 * Tests the firmware row in Settings against a MockWebServer in place of the Parse server, and a
 * SensorStandIn that reports app version 1.2. The server answers firmware queries from the static
 * rows string and file downloads from the static file bytes; offer sets both before each tap. A
 * tap makes the app look up the firmware row for the sensor's type and compare its version with
 * the sensor's. The app then either reports up to date or offers the update. Accepting downloads
 * the file, decrypts it with cryp, starts DfuService on the result and sends the sensor the
 * enter-DFU request; the test itself sends DFU progress as local broadcasts.
 */
package tw.com.quaravio.smartdiaper.ui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.quaravio.smartdiaper.TestSupport.waitFor;

import android.content.Intent;
import android.util.Base64;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import no.nordicsemi.android.dfu.DfuBaseService;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.R;
import tw.com.quaravio.smartdiaper.TestSupport;
import tw.com.quaravio.smartdiaper.bt.PeripheralsManager;
import tw.com.quaravio.smartdiaper.bt.bleService;
import tw.com.quaravio.smartdiaper.bt.firmware.DfuService;
import tw.com.quaravio.smartdiaper.bt.firmware.FirmwareUpdateStatus;
import tw.com.quaravio.smartdiaper.bt.firmware.FirmwareVersion;
import tw.com.quaravio.smartdiaper.data.local.model.PeripheralManager;
import tw.com.quaravio.smartdiaper.data.local.model.SensorConnectionState;
import tw.com.quaravio.smartdiaper.standin.SensorStandIn;
import tw.com.quaravio.smartdiaper.ui.main.MainActivity;
import tw.com.quaravio.smartdiaper.ui.main.TabIDs;
import tw.com.quaravio.smartdiaper.util.cryp;

/** The firmware row against a Parse server on this machine (MockWebServer) and the sensor stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * Shared by every test in the class; it is started once before them and shut down after them.
     */
    static final MockWebServer server = new MockWebServer();
    /**
     * These are volatile because the dispatcher reads them on the server's thread while tests
     * write them on the test thread.
     */
    static volatile String rows = "[]";
    static volatile byte[] file = new byte[0];
    /**
     * The plain firmware zip, built once; DFU must receive exactly these bytes.
     */
    static byte[] image;
    SensorStandIn sensor;
    PeripheralManager pm;
    MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().endsWith("classes/Firmware")) {
                    // only the sensor's type letter finds the row
                    boolean home = request.getBody().readUtf8().contains("\\\"Type\\\":\\\"J\\\"");
                    // The query's where clause travels as JSON inside the JSON body, so its quotes
                    // arrive escaped in the check above. Any type other than "J" gets an empty
                    // result list.
                    return new MockResponse().setBody("{\"results\":" + (home ? rows : "[]") + "}");
                }
                // Any path under /files/ returns the encrypted file currently set.
                if (request.getPath().contains("/files/"))
                    return new MockResponse().setBody(new Buffer().write(file));
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // Points the app at the MockWebServer through this system property before any test builds
        // the app.
        System.setProperty(DiaperApplication.PARSE_SERVER_PROPERTY, server.url("/parse/").toString());
        // the plain image: a zip, zero-padded to whole AES blocks
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("app.bin"));
            out.write("firmware 1.3".getBytes());
        }
        // The cipher below uses no padding, so the length is rounded up to whole 16-byte blocks:
        // for example, 130 bytes become 144. Arrays.copyOf fills the added bytes with zeros.
        image = Arrays.copyOf(zip.toByteArray(), (zip.size() + 15) / 16 * 16);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    /** The format cryp.decryptZip reads: Base64 of 12 bytes, a 16-byte IV and the cipher text. */
    static byte[] encrypt(byte[] plain, String hexKey) throws Exception {
        byte[] key = new byte[hexKey.length() / 2];
        // Each key byte comes from two hex digits, so a 32-digit key gives 16 bytes.
        for (int i = 0; i < key.length; i++) key[i] = (byte) Integer.parseInt(hexKey.substring(2 * i, 2 * i + 2), 16);
        byte[] iv = new byte[16];
        // A fixed seed makes the IV, and so the whole output, the same on every run.
        new java.util.Random(7).nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Twelve leading bytes come before the IV, matching the layout decryptZip expects.
        out.write(new byte[12]);
        out.write(iv);
        out.write(cipher.doFinal(plain));
        return Base64.encode(out.toByteArray(), Base64.DEFAULT);
    }

    static void offer(int minor, String hexKey) throws Exception {
        String name = "fw-" + hexKey + ".bin";   // Parse caches a file by its name
        // Builds one firmware row of type J, with major 1 and the given minor, whose File entry
        // points back at this server.
        rows = "[{\"objectId\":\"f" + minor + "\",\"Type\":\"J\",\"MajorNumber\":1,\"MinorNumber\":" + minor
                + ",\"File\":{\"__type\":\"File\",\"name\":\"" + name + "\",\"url\":\"" + server.url("/files/" + name) + "\"}}]";
        file = encrypt(image, hexKey);
    }

    @Before
    public void connectSensorAndOpenSettings() throws Exception {
        TestSupport.newProcess();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildService(bleService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        sensor = new SensorStandIn("SD-A1", "AA:BB:CC:00:00:01");
        // The app turns this reply into "Jv1.2.", the version that the offered rows are compared
        // against.
        sensor.firmwareVersion = "Fv1.2";
        TestSupport.connectTo("AA:BB:CC:00:00:01", "SD-A1");
        waitFor("the version reply", () -> PeripheralsManager.getInstance().getItem("AA:BB:CC:00:00:01") != null
                && PeripheralsManager.getInstance().getItem("AA:BB:CC:00:00:01").firmwareInfo.getFirmwareVersionString(
                        tw.com.quaravio.smartdiaper.bt.firmware.FirmwareVersionType.AppVersion).equals("Jv1.2."));
        pm = PeripheralsManager.getInstance().getItem("AA:BB:CC:00:00:01");
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(TabIDs.Settings.getValue());
        ShadowLooper.idleMainLooper();
        // The dialog shadow is cleared, so the wait for the latest dialog sees only the one that
        // the firmware tap opens.
        ShadowDialog.reset();
    }

    MaterialDialog tapFirmwareRow() throws Exception {
        ListView list = main.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(SettingsFragment.ROW_FIRMWARE, null, list), SettingsFragment.ROW_FIRMWARE, 0);
        // The answer needs a round trip to the server, so the dialog appears later and not during
        // the click.
        waitFor("the firmware answer", () -> ShadowDialog.getLatestDialog() != null);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    Intent dfuStarted() {
        // Searches every service the app started for DfuService, and returns null when DFU was
        // never started.
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            if (started.getComponent().getClassName().equals(DfuService.class.getName())) return started;
        return null;
    }

    void dfuProgress(int progress) {
        Intent intent = new Intent(DfuBaseService.BROADCAST_PROGRESS);
        intent.putExtra(DfuBaseService.EXTRA_DATA, progress);
        intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, pm.macAddress);
        // Sent in the form the DFU library uses to report progress, tagged with the sensor's
        // address so the app applies it to this sensor.
        LocalBroadcastManager.getInstance(main).sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newerFirmwareIsDecryptedAndHandedToDfu() throws Exception {
        // Minor 3, encrypted with the key read from the environment, is newer than the sensor's
        // 1.2.
        offer(3, System.getenv("SD_FIRMWARE_KEY"));
        MaterialDialog offerDialog = tapFirmwareRow();
        assertTrue(offerDialog.getContentView().getText().toString().contains("1.3"));
        // Cleared again so the next wait sees a new dialog and not the offer.
        ShadowDialog.reset();
        offerDialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("the DFU service", () -> dfuStarted() != null);
        // The file handed to DFU must match the plain padded zip byte for byte, which checks
        // decryption end to end.
        assertArrayEquals(image, Files.readAllBytes(Paths.get(dfuStarted().getStringExtra(DfuBaseService.EXTRA_FILE_PATH))));
        // 0x03 is the enter-DFU request id shown in the writer tests.
        waitFor("the enter-DFU request at the sensor", () -> sensor.requestsWithId(0x03) == 1);

        dfuProgress(DfuBaseService.PROGRESS_STARTING);
        assertEquals(FirmwareUpdateStatus.Updating, pm.dfuStatus);
        dfuProgress(DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(FirmwareUpdateStatus.NotStarted, pm.dfuStatus);
        // On completion the status goes back to NotStarted and the sensor counts as disconnected.
        assertEquals(SensorConnectionState.Disconnected, pm.getConnectionState());
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        offer(2, System.getenv("SD_FIRMWARE_KEY"));
        // Minor 2 equals the sensor's version and is not newer, so no update is offered.
        assertEquals(main.getString(R.string.firmware_up_to_date), tapFirmwareRow().getContentView().getText().toString());
    }

    @Test
    public void fileOfAnotherKeyFailsWithoutDfu() throws Exception {
        // This key differs from the one that works in the first test, so the decrypted bytes are
        // not a usable image.
        offer(3, "ffeeddccbbaa99887766554433221100");
        MaterialDialog offerDialog = tapFirmwareRow();
        ShadowDialog.reset();
        offerDialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("the failure", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(main.getString(R.string.firmware_failed), ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        // A failed decryption must start no DFU and leave the status unchanged.
        assertEquals(null, dfuStarted());
        assertEquals(FirmwareUpdateStatus.NotStarted, pm.dfuStatus);
    }

    @Test
    public void cutFileOrFullDiskDecryptsNothing() throws Exception {
        File in = File.createTempFile("firmware", ".bin");
        in.deleteOnExit();
        // Twenty Base64 characters decode to 15 bytes, fewer than the 12-byte prefix plus the
        // 16-byte IV, so decryptZip must return 0.
        Files.write(in.toPath(), Arrays.copyOf(encrypt(image, System.getenv("SD_FIRMWARE_KEY")), 20));   // 15 bytes
        assertEquals(0, cryp.decryptZip(in.getPath(), in.getPath() + ".zip"));
        Files.write(in.toPath(), encrypt(image, System.getenv("SD_FIRMWARE_KEY")));
        // Every write to /dev/full fails, so a valid input still gives 0 when the output cannot be
        // written.
        assertEquals(0, cryp.decryptZip(in.getPath(), "/dev/full"));                                   // no space left
    }

    @Test
    public void versionsCompareByMajorThenMinor() {
        FirmwareVersion v12 = new FirmwareVersion(), v13 = new FirmwareVersion(), v20 = new FirmwareVersion();
        v12.major = 1; v12.minor = 12;
        v13.major = 1; v13.minor = 3;
        v20.major = 2;
        // Minor numbers compare as numbers, not text, so 1.12 is newer than 1.3.
        assertTrue(v12.isNewerThan(v13));
        assertTrue(v20.isNewerThan(v12));
        // isNewerThan is strict, so no version counts as newer than itself.
        assertTrue(!v13.isNewerThan(v13) && !v13.isNewerThan(v20));
    }
}

/*
 * Robolectric tests that start MainActivity against a MockWebServer playing a Parse server, whose
 * App_version answer each test shapes through the static fields, then check the update dialog, the
 * useSTA setting and, in the last test, location handling. startServer runs once and points the
 * app at the server through a system property. newProcess resets the app and the dispatcher's
 * knobs before each test. The name order puts the dropped-connection test last.
 */
package tw.com.quaravio.smartdiaper.ui.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.quaravio.smartdiaper.TestSupport.waitFor;

import android.Manifest;
import android.app.Dialog;
import android.location.Location;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.TestSupport;
import tw.com.quaravio.smartdiaper.bt.PeripheralsManager;
import tw.com.quaravio.smartdiaper.bt.bleService;
import tw.com.quaravio.smartdiaper.data.local.model.PeripheralManager;
import tw.com.quaravio.smartdiaper.ui.main.MainActivity;
import tw.com.quaravio.smartdiaper.util.SettingsManager;

/** The app-version check against a Parse server on this machine (MockWebServer), and location. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppVersionAndLocationTest {
    /**
     * One server for the whole class, started in startServer before any test builds the
     * application.
     */
    static MockWebServer server = new MockWebServer();
    /**
     * The JSON array placed under "results"; volatile because the dispatcher reads it on the
     * server's thread while tests write it on theirs.
     */
    static volatile String rows = "[]";
    /**
     * Counts only App_version requests that pass the path and header check, so waitFor can tell
     * when the app has asked.
     */
    static volatile int queries;
    /**
     * When set, the matching request is counted and then the socket is dropped instead of
     * answered.
     */
    static volatile boolean down;
    static volatile long lateMillis;

    @BeforeClass
    public static void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Any other request gets 404 and is not counted, so unrelated traffic cannot
                // satisfy a waitFor on queries.
                if (!request.getPath().endsWith("classes/App_version") || !"sdApp".equals(request.getHeader("X-Parse-Application-Id")))
                    return new MockResponse().setResponseCode(404);
                queries++;
                // The delay comes after counting, so a test sees the query at once and the answer
                // only lateMillis later.
                Thread.sleep(lateMillis);
                if (down)
                    return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START);
                return new MockResponse().setBody("{\"results\":" + rows + "}");
            }
        });
        server.start();
        // The URL ends in /parse/, and the dispatcher checks only that the path ends with
        // classes/App_version.
        System.setProperty(DiaperApplication.PARSE_SERVER_PROPERTY, server.url("/parse/").toString());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    @Before
    public void newProcess() throws Exception {
        // The knobs are reset after the new process, and the latest dialog is cleared so a null
        // check sees only this test's dialogs.
        TestSupport.newProcess();
        queries = 0;
        down = false;
        lateMillis = 0;
        ShadowDialog.reset();
    }

    /**
     * Builds a one-row array, for example row(31, true, false) gives objectId "v31", MinorNumber
     * 31, useSTAID true, forceUpdate false.
     */
    static String row(int minor, boolean useSTA, boolean force) {
        return "[{\"objectId\":\"v" + minor + "\",\"OperatingSystem\":\"Android\",\"MinorNumber\":" + minor
                + ",\"useSTAID\":" + useSTA + ",\"forceUpdate\":" + force + "}]";
    }

    /**
     * Creates, starts and resumes the activity, waits until the given number of queries arrived,
     * then allows 200 ms for the reply and runs the posted main-thread work before the caller
     * asserts.
     */
    ActivityController<MainActivity> resumedAfterQuery(int expectedQueries) throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the App_version query", () -> queries >= expectedQueries);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        return main;
    }

    @Test
    public void optionalUpdateOfferedOncePerProcess() throws Exception {
        rows = row(31, true, false);
        ActivityController<MainActivity> main = resumedAfterQuery(1);
        waitFor("the optional dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog optional = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(optional).isCancelable());
        assertTrue(SettingsManager.getInstance().useSTA);
        // Dismissing and resetting the shadow means a second offer would show up as a new latest
        // dialog.
        optional.dismiss();
        ShadowDialog.reset();
        // Resuming again makes the app query a second time, with the same optional row.
        main.pause().resume();
        waitFor("the second query", () -> queries >= 2);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        // The same answer a second time shows nothing: the optional offer is made once per
        // process.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void forcedUpdateCannotBeDismissed() throws Exception {
        rows = row(32, false, true);
        resumedAfterQuery(1);
        waitFor("the forced dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
    }

    @Test
    public void anAnswerAfterLeavingStillSetsUseSTA() throws Exception {
        // A forced row whose answer comes 1000 ms after the query, while the activity is torn down
        // at once.
        rows = row(31, true, true);
        lateMillis = 1000;
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        waitFor("the App_version query", () -> queries >= 1);
        // 1200 ms outlasts the 1000 ms delay, so the late answer has arrived.
        Thread.sleep(1200);
        ShadowLooper.idleMainLooper();
        assertTrue(SettingsManager.getInstance().useSTA);
        // The setting is taken from the late answer, yet no dialog opens for the destroyed
        // activity.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void oldVersionsShowNothing() throws Exception {
        // Minor 20 with both flags set shows no dialog and leaves useSTA false, unlike minors 31
        // and 32 above.
        rows = row(20, true, true);
        resumedAfterQuery(1);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(SettingsManager.getInstance().useSTA);
    }

    /** Runs last (name order): the SDK keeps retrying a dropped connection for a while. */
    @Test
    public void whenTheServerIsGoneNothingShows() throws Exception {
        rows = row(31, true, true);
        down = true;                                     // the connection drops
        // Only the query is awaited; the dropped connection gives the app no row to act on.
        resumedAfterQuery(1);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNewLocationTakesNewBaselines() throws Exception {
        // Location permission is granted so the service can receive the simulated fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PeripheralManager pm = new PeripheralManager("AA:BB:CC:00:00:01");
        PeripheralsManager.getInstance().setByPeripheralManagerID(pm);
        pm.diaperComfortLevelManager.setConnected(true);
        // Three readings of 36 degrees and 40 percent, the count that gives a baseline in the
        // status test.
        for (int i = 0; i < 3; i++) pm.diaperComfortLevelManager.addReading(36f, 40f);
        Robolectric.buildService(bleService.class).create().startCommand(0, 1);
        android.location.LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class);
        Location here = new Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(25.03);
        here.setLongitude(121.56);
        // The shadow hands the fix to the listeners registered on the platform location manager.
        shadowOf(lm).simulateLocation(here);
        ShadowLooper.idleMainLooper();
        // A NaN baseline after the fix shows the baseline from the three readings was dropped.
        assertTrue(pm.diaperComfortLevelManager.getAlgoInfo().contains("baseline: NaN"));
        // The app's own LocationManager singleton, written out in full because the platform class
        // of the same name is used above.
        assertEquals(here, tw.com.quaravio.smartdiaper.data.local.model.LocationManager.sharedInstance().getCurrentLocation());
    }
}

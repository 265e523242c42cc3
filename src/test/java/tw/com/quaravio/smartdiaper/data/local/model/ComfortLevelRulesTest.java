/*
 * Pins down how DiaperComfortLevelManager turns temperature and humidity readings into a
 * StatusLevel. A manager gives GRAY until it is connected, and BLUE while it takes a humidity
 * baseline from its first readings. After that, the level depends on how far humidity has risen
 * above the baseline, measured against thresholds that age and gender set and that user feedback
 * and a weight shift. getLevel judges the last reading again against the current thresholds, with
 * no new reading needed.
 */
package tw.com.quaravio.smartdiaper.data.local.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.quaravio.smartdiaper.presenter.StatusLevel;

@RunWith(RobolectricTestRunner.class)
public class ComfortLevelRulesTest {
    /** A worn sensor of a 6-month-old boy with a baseline of 40 % (thresholds 5, 10, 15, 22). */
    static DiaperComfortLevelManager worn() {
        DiaperComfortLevelManager m = new DiaperComfortLevelManager();
        m.setStatTrainingParams("AA:BB:CC:00:00:01", 6, "M");
        m.setConnected(true);
        // Three readings at 36 °C and 40 % set the baseline.
        for (int i = 0; i < 3; i++) m.addReading(36f, 40f);
        return m;
    }

    @Test
    public void levelsRiseInOrderWithWetness() {
        DiaperComfortLevelManager m = new DiaperComfortLevelManager();
        assertEquals(StatusLevel.GRAY, m.getLevel());
        m.setConnected(true);
        assertEquals(StatusLevel.BLUE, m.addReading(36f, 40f));   // baseline still being taken
        m = worn();
        // With a baseline of 40, 44.9 is a rise of 4.9, under the first threshold of 5. 45 reaches
        // that threshold exactly, so thresholds are inclusive; 50, 55 and 62 reach 10, 15 and 22.
        assertEquals(StatusLevel.BLUE, m.addReading(36f, 44.9f));
        assertEquals(StatusLevel.GREEN, m.addReading(36f, 45f));
        assertEquals(StatusLevel.YELLOW, m.addReading(36f, 50f));
        assertEquals(StatusLevel.RED, m.addReading(36f, 55f));
        assertEquals(StatusLevel.OVER, m.addReading(36f, 62f));
        // The level follows the current reading back down and does not stay at the highest level
        // reached.
        assertEquals(StatusLevel.BLUE, m.addReading(36f, 30f));
    }

    @Test
    public void grayWhenNotWornOrNotConnected() {
        DiaperComfortLevelManager m = worn();
        m.addReading(20f, 60f);
        assertEquals(StatusLevel.RED, m.getLevel());               // mean of 36, 36, 20 is still worn
        // A second 20 °C reading brings the mean of the last three down to about 25.3, which
        // counts as not worn.
        assertEquals(StatusLevel.GRAY, m.addReading(20f, 60f));
        m = worn();
        m.setConnected(false);
        assertEquals(StatusLevel.GRAY, m.getLevel());
        m.setConnected(true);
        // Clearing the temperature history also gives GRAY, even while the manager is connected.
        m.resetAverageTemperatureData();
        assertEquals(StatusLevel.GRAY, m.getLevel());
    }

    @Test
    public void offsetsShiftTheThresholds() {
        DiaperComfortLevelManager m = worn();
        // A rise of 10.5 is just above the yellow threshold of 10.
        assertEquals(StatusLevel.YELLOW, m.addReading(36f, 50.5f));
        m.modifyLevelSettingsThresholds(false);                    // too early: later alarm
        assertEquals(StatusLevel.GREEN, m.getLevel());
        m.modifyLevelSettingsThresholds(true);
        m.modifyLevelSettingsThresholds(true);                     // net one step down
        // A rise of 9.5 is now yellow, so the net offset has lowered the yellow threshold below
        // 9.5.
        assertEquals(StatusLevel.YELLOW, m.addReading(36f, 49.5f));
        m.setThresholdWeight(3);                                   // the user's later alarm
        assertEquals(StatusLevel.GREEN, m.getLevel());
        m.setStatTrainingParams("AA:BB:CC:00:00:01", 6, "M");      // feedback cleared, weight kept
        // The level is still judged and not BLUE, so calling setStatTrainingParams again keeps the
        // baseline too.
        assertEquals(StatusLevel.GREEN, m.getLevel());
        m.setThresholdWeight(0);
        // With the weight and the feedback both cleared, the rise of 9.5 is again under the
        // starting yellow threshold of 10.
        assertEquals(StatusLevel.GREEN, m.getLevel());
    }

    @Test
    public void ageAndGenderPickTheStartingThresholds() {
        DiaperComfortLevelManager older = new DiaperComfortLevelManager();
        older.setStatTrainingParams("x", 24, "M");
        DiaperComfortLevelManager baby = new DiaperComfortLevelManager();
        baby.setStatTrainingParams("x", 2, "M");
        DiaperComfortLevelManager girl = new DiaperComfortLevelManager();
        girl.setStatTrainingParams("x", 2, "F");
        for (int i = 0; i < 4; i++) {
            // Each of the four thresholds is higher for a 24-month-old than for a 2-month-old, and
            // lower for a girl than for a boy of the same age.
            assertTrue(older.getEffectiveThresholds()[i] > baby.getEffectiveThresholds()[i]);
            assertTrue(girl.getEffectiveThresholds()[i] < baby.getEffectiveThresholds()[i]);
        }
    }

    @Test
    public void newBaselineAfterResetOrNewPlace() {
        DiaperComfortLevelManager m = worn();
        // A change of place starts a new baseline, so the next reading is BLUE again.
        m.locationInfoUpdated();
        assertEquals(StatusLevel.BLUE, m.addReading(36f, 50f));
        m.addReading(36f, 50f);
        m.addReading(36f, 50f);                                    // new baseline 50
        assertEquals(StatusLevel.GREEN, m.addReading(36f, 55f));
        // getAlgoInfo is plain text that includes the re-baseline count, and
        // resetResetBaselineCount sets that count back to 0.
        assertTrue(m.getAlgoInfo().contains("re-baselines: 2"));
        m.resetReBaselineCount();
        assertTrue(m.getAlgoInfo().contains("re-baselines: 0"));
    }
}

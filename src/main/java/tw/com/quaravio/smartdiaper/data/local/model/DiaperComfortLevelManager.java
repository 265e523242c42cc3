package tw.com.quaravio.smartdiaper.data.local.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import tw.com.quaravio.smartdiaper.presenter.StatusLevel;

/**
 * Turns one sensor's readings into a comfort level.
 * The baseline is the mean humidity of the first readings after a reset; wetness is the humidity
 * above it. GREEN, YELLOW, RED and OVER start when wetness passes four rising thresholds, which
 * come from the wearer's age and gender and move with the user's offset (the Edit tab's weight)
 * and the alarm feedback (too early / too late). GRAY means no readings, no link, or a mean
 * temperature below body level (the sensor is not worn).
 */
public class DiaperComfortLevelManager
{
    static final float WORN_TEMPERATURE = 30.0f;     // degrees C
    static final int BASELINE_READINGS = 3;
    static final int TEMPERATURE_READINGS = 3;      // readings in the running temperature mean
    static final float STEP = 1.0f;                 // humidity points per offset step

    // starting thresholds (humidity points above the baseline) for GREEN, YELLOW, RED, OVER
    static final float[][] AGE_THRESHOLDS = {
            {4, 8, 12, 18},     // under 6 months
            {5, 10, 15, 22},    // 6 to 17 months
            {6, 12, 18, 26},    // 18 months and older
    };
    static final float GIRL_OFFSET = -1.0f;

    private float[] thresholds = AGE_THRESHOLDS[1].clone();
    private int thresholdWeight = 0;   // the user's offset, -10..+10; positive alarms later
    private int feedbackOffset = 0;    // steps from the too early / too late feedback
    private int reBaselineCount = 0;

    private final ArrayList<Float> baselineReadings = new ArrayList<>();
    private float baseline = Float.NaN;
    private final ArrayList<Float> temperatures = new ArrayList<>();
    private float lastHumidity = Float.NaN;
    private boolean connected = false;
    private StatusLevel level = StatusLevel.GRAY;

    /**
     * Starting thresholds for this wearer; the feedback offset starts again from zero.
     */
    public void setStatTrainingParams(String macAddress, int ageInMonths, String gender)
    {
        int group = ageInMonths < 6 ? 0 : (ageInMonths < 18 ? 1 : 2);
        thresholds = AGE_THRESHOLDS[group].clone();
        if (!"M".equals(gender))
        {
            for (int i = 0; i < thresholds.length; i++)
                thresholds[i] += GIRL_OFFSET;
        }
        feedbackOffset = 0;
        level = computeLevel();
    }

    public int getThresholdWeight()
    {
        return thresholdWeight;
    }

    public void setThresholdWeight(int thresholdWeight)
    {
        this.thresholdWeight = thresholdWeight;
        level = computeLevel();
    }

    /**
     * An alarm that came too late moves the thresholds one step down, one too early one step up.
     */
    public void modifyLevelSettingsThresholds(boolean tooLate)
    {
        feedbackOffset += tooLate ? -1 : 1;
        level = computeLevel();
    }

    /**
     * Drops the baseline and the level; the next readings take a new baseline.
     */
    public void resetThresholdValues()
    {
        baselineReadings.clear();
        baseline = Float.NaN;
        level = computeLevel();
    }

    public void resetReBaselineCount()
    {
        reBaselineCount = 0;
    }

    public void resetAverageTemperatureData()
    {
        temperatures.clear();
        level = computeLevel();
    }

    /**
     * The ambient humidity changed with the place: take a new baseline.
     */
    public void locationInfoUpdated()
    {
        resetThresholdValues();
    }

    public void setConnected(boolean connected)
    {
        this.connected = connected;
        level = computeLevel();
    }

    /**
     * One data frame's reading; returns the new level.
     */
    public StatusLevel addReading(float temperature, float humidity)
    {
        temperatures.add(temperature);
        if (temperatures.size() > TEMPERATURE_READINGS)
            temperatures.remove(0);
        lastHumidity = humidity;
        if (Float.isNaN(baseline))
        {
            baselineReadings.add(humidity);
            if (baselineReadings.size() == BASELINE_READINGS)
            {
                float sum = 0;
                for (float h : baselineReadings)
                    sum += h;
                baseline = sum / BASELINE_READINGS;
                reBaselineCount++;
            }
        }
        level = computeLevel();
        return level;
    }

    public StatusLevel getLevel()
    {
        return level;
    }

    /**
     * The four thresholds in force: the starting ones shifted by the user's and the feedback
     * offset.
     */
    float[] getEffectiveThresholds()
    {
        float[] effective = thresholds.clone();
        for (int i = 0; i < effective.length; i++)
            effective[i] += (thresholdWeight + feedbackOffset) * STEP;
        return effective;
    }

    private float meanTemperature()
    {
        float sum = 0;
        for (float t : temperatures)
            sum += t;
        return sum / temperatures.size();
    }

    private StatusLevel computeLevel()
    {
        if (!connected || temperatures.isEmpty() || meanTemperature() < WORN_TEMPERATURE)
            return StatusLevel.GRAY;
        if (Float.isNaN(baseline))
            return StatusLevel.BLUE;
        float wetness = lastHumidity - baseline;
        float[] effective = getEffectiveThresholds();
        StatusLevel result = StatusLevel.BLUE;
        for (int i = 0; i < effective.length && wetness >= effective[i]; i++)
            result = StatusLevel.fromInt(i + 1);
        return result;
    }

    public String getAlgoInfo()
    {
        return String.format(Locale.US,
                "baseline: %.2f\nthresholds: %s\nuser offset: %d\nfeedback offset: %d\nre-baselines: %d\nmean temperature: %.2f\nlevel: %s",
                baseline, Arrays.toString(getEffectiveThresholds()), thresholdWeight, feedbackOffset,
                reBaselineCount, temperatures.isEmpty() ? Float.NaN : meanTemperature(), level);
    }

    // what PeripheralsDataStorageManager keeps across restarts
    int getFeedbackOffset()
    {
        return feedbackOffset;
    }

    void restore(int thresholdWeight, int feedbackOffset, int reBaselineCount)
    {
        this.thresholdWeight = thresholdWeight;
        this.feedbackOffset = feedbackOffset;
        this.reBaselineCount = reBaselineCount;
    }

    int getReBaselineCount()
    {
        return reBaselineCount;
    }
}

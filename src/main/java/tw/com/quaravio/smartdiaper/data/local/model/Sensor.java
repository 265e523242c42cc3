/*
 * A plain holder for one sensor's display values, with defaults for a new one: added and age-set
 * times of now, gender "M", last soilage at epoch time 0, and age, original age and threshold
 * weight of 0. The ID is fixed by the constructor. addedAt and lastSoilageTime can be set but have
 * no getter in this class, while the other fields have both getters and setters.
 */
package tw.com.quaravio.smartdiaper.data.local.model;

import java.util.Date;

/**
 * What the screens show of one sensor: its ID (the peripheral's address), the wearer's name,
 * gender, age and the alarm level offset.
 */
public class Sensor {
    private String UUID;
    private String name;
    private Date addedAt = new Date();
    private String gender = "M";
    private int age;
    private int originalAge;
    private Date setAgeTimeStamp = new Date();
    private Date lastSoilageTime = new Date(0);
    private int thresholdWeight;

    public Sensor(String UUID, String name) {
        this.UUID = UUID;
        this.name = name;
    }

    public String getUUID() {
        return UUID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddedAt(Date addedAt) {
        this.addedAt = addedAt;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getOriginalAge() {
        return originalAge;
    }

    public void setOriginalAge(int originalAge) {
        this.originalAge = originalAge;
    }

    public Date getSetAgeTimeStamp() {
        return setAgeTimeStamp;
    }

    public void setSetAgeTimeStamp(Date setAgeTimeStamp) {
        this.setAgeTimeStamp = setAgeTimeStamp;
    }

    public void setLastSoilageTime(Date lastSoilageTime) {
        this.lastSoilageTime = lastSoilageTime;
    }

    public int getThresholdWeight() {
        return thresholdWeight;
    }

    public void setThresholdWeight(int thresholdWeight) {
        this.thresholdWeight = thresholdWeight;
    }
}

/*
 * Holds one POSITION row in memory for PositionDao. The DAO builds it from a cursor and reads its
 * getters back when it binds inserts and updates. All eight fields are boxed, so a NULL column
 * stays null. The id stays null until the row is inserted and PositionDao copies the new row id
 * into it.
 */
package com.obrazo.alarmnew.storage.database.greendao;

// Written in the greenDAO 1.3.7 generator form.
/**
 * Entity mapped to table POSITION. A location fix kept for the alarm's position updates.
 */
public class Position {

    private Long id;
    private Double latitude;
    private Double longitude;
    private Double altitude;
    /**
     * Stored in a REAL column as a double and read back with getFloat, so a value set here comes
     * back as the same float.
     */
    private Float accuracy;
    private Float speed;
    /**
     * Kept as epoch milliseconds in an INTEGER column; the time zone is not stored.
     */
    private java.util.Date dateTime;
    /**
     * Stored as TEXT exactly as given; nothing in the DAO checks its value.
     */
    private String provider;

    public Position() {
    }

    public Position(Long id) {
        this.id = id;
    }

    public Position(Long id, Double latitude, Double longitude, Double altitude, Float accuracy, Float speed, java.util.Date dateTime, String provider) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.speed = speed;
        this.dateTime = dateTime;
        this.provider = provider;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getAltitude() {
        return altitude;
    }

    public void setAltitude(Double altitude) {
        this.altitude = altitude;
    }

    public Float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }

    public Float getSpeed() {
        return speed;
    }

    public void setSpeed(Float speed) {
        this.speed = speed;
    }

    public java.util.Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(java.util.Date dateTime) {
        this.dateTime = dateTime;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

}

/*
 * Holds one BEACON_ITEM row in memory for BeaconItemDao. The DAO fills it from a cursor and reads
 * the getters back when it binds inserts and updates. Every field is a boxed type, so a NULL
 * column stays null rather than turning into zero.
 */
package com.obrazo.alarmnew.storage.database.greendao;

// Written in the greenDAO 1.3.7 generator form.
/**
 * Entity mapped to table BEACON_ITEM. A beacon sighting: id1 is the UUID, id2 the major and id3 the minor.
 */
public class BeaconItem {

    /**
     * Null until the row is inserted; BeaconItemDao.updateKeyAfterInsert then stores the row id
     * that SQLite assigned.
     */
    private Long id;
    /**
     * Stored as milliseconds since the epoch, so no time zone is kept with it.
     */
    private java.util.Date dateTime;
    private String id1;
    private String id2;
    private String id3;
    private Double distance;

    public BeaconItem() {
    }

    public BeaconItem(Long id) {
        this.id = id;
    }

    public BeaconItem(Long id, java.util.Date dateTime, String id1, String id2, String id3, Double distance) {
        this.id = id;
        this.dateTime = dateTime;
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
        this.distance = distance;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public java.util.Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(java.util.Date dateTime) {
        this.dateTime = dateTime;
    }

    public String getId1() {
        return id1;
    }

    public void setId1(String id1) {
        this.id1 = id1;
    }

    public String getId2() {
        return id2;
    }

    public void setId2(String id2) {
        this.id2 = id2;
    }

    public String getId3() {
        return id3;
    }

    public void setId3(String id3) {
        this.id3 = id3;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

}

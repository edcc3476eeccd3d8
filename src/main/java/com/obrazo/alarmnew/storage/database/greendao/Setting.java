/*
 * Holds one SETTING row in memory for SettingDao. That DAO writes each getter's value into its own
 * column and fills the fields back from a cursor. Eleven boxed fields mean any column may be null,
 * which SettingDao keeps as NULL rather than as a default. The id stays null until the row is
 * inserted and the DAO writes the new row id into it.
 */
package com.obrazo.alarmnew.storage.database.greendao;

// Written in the greenDAO 1.3.7 generator form.
/**
 * Entity mapped to table SETTING. A setting downloaded from the server. type is the data type name (S, I, F or B) and only the
 * matching value field is set.
 */
public class Setting {

    private Long id;
    /**
     * Stored in a TEXT column; the table has no unique constraint, so nothing here stops two rows
     * from having the same key.
     */
    private String key;
    /**
     * Stored as plain TEXT; the DAO does not check it against the value fields.
     */
    private String type;
    private String stringValue;
    private Integer intValue;
    private Float floatValue;
    /**
     * Kept in an INTEGER column as 1 or 0, and NULL when unset.
     */
    private Boolean boolValue;
    private Boolean visible;
    private Boolean changeable;
    /**
     * A Float that goes into a REAL column and comes back through getFloat.
     */
    private Float min;
    private Float max;

    public Setting() {
    }

    public Setting(Long id) {
        this.id = id;
    }

    public Setting(Long id, String key, String type, String stringValue, Integer intValue, Float floatValue, Boolean boolValue, Boolean visible, Boolean changeable, Float min, Float max) {
        this.id = id;
        this.key = key;
        this.type = type;
        this.stringValue = stringValue;
        this.intValue = intValue;
        this.floatValue = floatValue;
        this.boolValue = boolValue;
        this.visible = visible;
        this.changeable = changeable;
        this.min = min;
        this.max = max;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public Integer getIntValue() {
        return intValue;
    }

    public void setIntValue(Integer intValue) {
        this.intValue = intValue;
    }

    public Float getFloatValue() {
        return floatValue;
    }

    public void setFloatValue(Float floatValue) {
        this.floatValue = floatValue;
    }

    public Boolean getBoolValue() {
        return boolValue;
    }

    public void setBoolValue(Boolean boolValue) {
        this.boolValue = boolValue;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Boolean getChangeable() {
        return changeable;
    }

    public void setChangeable(Boolean changeable) {
        this.changeable = changeable;
    }

    public Float getMin() {
        return min;
    }

    public void setMin(Float min) {
        this.min = min;
    }

    public Float getMax() {
        return max;
    }

    public void setMax(Float max) {
        this.max = max;
    }

}

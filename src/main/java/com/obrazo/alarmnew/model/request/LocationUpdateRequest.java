/*
 * Pairs an alarm id with a location string as the two required attributes of a T_Location_Update
 * element for Simple XML; both must be set before writing, and toString prints them unchanged.
 */
package com.obrazo.alarmnew.model.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "T_Location_Update", strict = false)
public class LocationUpdateRequest {
    @Attribute
    private String alarmid;
    @Attribute
    private String location;

    public String getAlarmid() {
        return this.alarmid;
    }

    public String getLocation() {
        return this.location;
    }

    public void setAlarmid(String alarmid) {
        this.alarmid = alarmid;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String toString() {
        return "LocationUpdateRequest{alarmid='" + this.alarmid + '\'' + ", location='" + this.location + '\'' + '}';
    }
}

/*
 * Client status update serialized by Simple XML as a T_Client_Update_Req element. SIM id, phone id
 * and product id are required attributes, while battery readings, position, positioning method,
 * time and location are optional strings. Values are set through setters or, within this package,
 * directly on the fields, and toString gives a log line.
 */
package com.obrazo.alarmnew.model.request;

import app.device.IdUtils;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "T_Client_Update_Req", strict = false)
public class ClientUpdateRequest {
    /**
     * Both battery values are strings here, unlike the int batterystrength of the alarm request,
     * so an unset one is null and omitted from the XML.
     */
    @Attribute(required = false)
    String battery;
    @Attribute(required = false)
    String batteryext;
    /**
     * location is the only private field; the others are package-private and can be assigned
     * directly from this package.
     */
    @Attribute(required = false)
    private String location;
    @Attribute
    String phoneid;
    /**
     * Simple XML takes the field name as the attribute name by default, so this is written as
     * posMethod, not posmethod as in the alarm request.
     */
    @Attribute(required = false)
    String posMethod;
    @Attribute(required = false)
    String position;
    /**
     * productid, phoneid and simid must all be non-null before writing, or serialization fails.
     */
    @Attribute
    String productid;
    @Attribute
    String simid;
    @Attribute(required = false)
    String time;

    public String getBattery() {
        return this.battery;
    }

    public String getBatteryext() {
        return this.batteryext;
    }

    public String getLocation() {
        return this.location;
    }

    public String getPhoneid() {
        return this.phoneid;
    }

    public String getPosMethod() {
        return this.posMethod;
    }

    public String getPosition() {
        return this.position;
    }

    public String getProductid() {
        return this.productid;
    }

    public String getSimid() {
        return this.simid;
    }

    public String getTime() {
        return this.time;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public void setBatteryext(String batteryext) {
        this.batteryext = batteryext;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setPhoneid(String phoneid) {
        this.phoneid = phoneid;
    }

    public void setPosMethod(String posMethod) {
        this.posMethod = posMethod;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }

    public void setSimid(String simid) {
        this.simid = simid;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Only simid and phoneid go through IdUtils.encodeAndReverse; productid and the status fields
     * print as stored, with null ones shown as 'null'.
     */
    public String toString() {
        return "ClientUpdateRequest{simid='" + IdUtils.encodeAndReverse(this.simid) + '\'' + ", phoneid='" + IdUtils.encodeAndReverse(this.phoneid) + '\'' + ", productid='" + this.productid + '\'' + ", battery='" + this.battery + '\'' + ", batteryext='" + this.batteryext + '\'' + ", position='" + this.position + '\'' + ", posMethod='" + this.posMethod + '\'' + ", time='" + this.time + '\'' + ", location='" + this.location + '\'' + '}';
    }
}

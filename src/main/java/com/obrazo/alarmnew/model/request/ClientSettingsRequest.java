/*
 * Client settings data, serialized by Simple XML as a T_Client_Settings_Req element whose
 * attributes identify the client by SIM id and phone id, both required, plus an optional phone
 * number, pin and an "including" string.
 */
package com.obrazo.alarmnew.model.request;

import app.device.IdUtils;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "T_Client_Settings_Req", strict = false)
public class ClientSettingsRequest {
    /**
     * Fields here are package-private, so other classes in this package can set them without the
     * setters; Simple XML reads them either way.
     */
    @Attribute(required = false)
    String including;
    @Attribute
    String phoneid;
    @Attribute(required = false)
    String phonenumber;
    @Attribute(required = false)
    String pin;
    @Attribute
    String simid;

    public String getIncluding() {
        return this.including;
    }

    public String getPhoneid() {
        return this.phoneid;
    }

    public String getPhonenumber() {
        return this.phonenumber;
    }

    public String getPin() {
        return this.pin;
    }

    public String getSimid() {
        return this.simid;
    }

    public void setIncluding(String including) {
        this.including = including;
    }

    public void setPhoneid(String phoneid) {
        this.phoneid = phoneid;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setSimid(String simid) {
        this.simid = simid;
    }

    /**
     * pin is left out of the log line; the three identifiers go through IdUtils.encodeAndReverse
     * and including prints as stored.
     */
    public String toString() {
        return "ClientSettingsRequest{simid='" + IdUtils.encodeAndReverse(this.simid) + '\'' + ", phoneid='" + IdUtils.encodeAndReverse(this.phoneid) + '\'' + ", phonenumber='" + IdUtils.encodeAndReverse(this.phonenumber) + '\'' + ", including='" + this.including + '\'' + '}';
    }
}

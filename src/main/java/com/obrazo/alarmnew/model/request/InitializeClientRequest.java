/*
 * Initial client registration data, serialized by Simple XML as a T_Initialize_Client element.
 * Phone id, phone number, pin, product id and SIM id are required attributes, while firmware,
 * manufacturer, model and version are optional device details. toString gives a log line.
 */
package com.obrazo.alarmnew.model.request;

import app.device.IdUtils;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "T_Initialize_Client", strict = false)
public class InitializeClientRequest {
    @Attribute(required = false)
    String firmware;
    @Attribute(required = false)
    String manufacturer;
    @Attribute(required = false)
    String model;
    @Attribute
    String phoneid;
    /**
     * Unlike in the settings request, phonenumber and pin are required here, so all five required
     * fields must be non-null before writing or serialization fails.
     */
    @Attribute
    String phonenumber;
    @Attribute
    String pin;
    @Attribute
    String productid;
    @Attribute
    String simid;
    /**
     * Optional version string; no format is checked in this class, and a null value leaves the
     * attribute out.
     */
    @Attribute(required = false)
    String version;

    public String getFirmware() {
        return this.firmware;
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public String getModel() {
        return this.model;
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

    public String getProductid() {
        return this.productid;
    }

    public String getSimid() {
        return this.simid;
    }

    public String getVersion() {
        return this.version;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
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

    public void setProductid(String productid) {
        this.productid = productid;
    }

    public void setSimid(String simid) {
        this.simid = simid;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Prints firmware, manufacturer, model, productid and version as stored, routes the SIM id,
     * phone id and phone number through IdUtils.encodeAndReverse, and omits pin.
     */
    public String toString() {
        return "InitializeClientRequest{simid='" + IdUtils.encodeAndReverse(this.simid) + '\'' + ", phoneid='" + IdUtils.encodeAndReverse(this.phoneid) + '\'' + ", phonenumber='" + IdUtils.encodeAndReverse(this.phonenumber) + '\'' + ", firmware='" + this.firmware + '\'' + ", manufacturer='" + this.manufacturer + '\'' + ", model='" + this.model + '\'' + ", productid='" + this.productid + '\'' + ", version='" + this.version + '\'' + '}';
    }
}

/*
 * Holds the values of an alarm report that Simple XML writes as attributes of a T_Alarm element:
 * identifiers for phone, SIM and product, date and time, flags and text, radio and battery
 * readings, an alarm position plus nine numbered positions, and device details. Only id is a
 * required attribute; the others may be absent. The class only stores values filled in through
 * setters, and toString builds a log line in which the SIM id, phone id and phone number pass
 * through IdUtils.encodeAndReverse while the other printed fields appear as stored.
 */
package com.obrazo.alarmnew.model.request;

import app.device.IdUtils;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * T_Alarm is the tag Simple XML writes and expects; strict = false lets reading ignore attributes
 * or child elements the class does not declare.
 */
@Root(name = "T_Alarm", strict = false)
public class AlarmRequest {
    /**
     * Optional string kept apart from position1 to position9; no format is checked here.
     */
    @Attribute(required = false)
    private String alarmposition;
    /**
     * As a primitive int this is never null and defaults to 0, so the attribute is always written,
     * for example batterystrength="0" when never set.
     */
    @Attribute(required = false)
    private int batterystrength;
    @Attribute(required = false)
    private String cellid;
    @Attribute(required = false)
    private String contrycode;
    /**
     * dayte and time are separate optional strings; this class imposes no date or time format on
     * either.
     */
    @Attribute(required = false)
    private String dayte;
    @Attribute(required = false)
    private String firmware;
    @Attribute(required = false)
    private String flags;
    /**
     * The one required attribute: a null id makes Simple XML fail to write the element.
     */
    @Attribute
    private String id;
    @Attribute(required = false)
    private String location;
    @Attribute(required = false)
    private String manufacturer;
    @Attribute(required = false)
    private String model;
    @Attribute(required = false)
    private String networkmode;
    @Attribute(required = false)
    private String operator;
    /**
     * phoneid, phonenumber and simid are the three values that toString hides behind
     * IdUtils.encodeAndReverse.
     */
    @Attribute(required = false)
    private String phoneid;
    @Attribute(required = false)
    private String phonenumber;
    /**
     * Optional pin string; unlike the other fields it is left out of toString entirely.
     */
    @Attribute(required = false)
    private String pin;
    /**
     * position1 to position9 are nine independent optional strings; any of them may be null and is
     * then omitted from the XML, and no order or count is enforced.
     */
    @Attribute(required = false)
    private String position1;
    @Attribute(required = false)
    private String position2;
    @Attribute(required = false)
    private String position3;
    @Attribute(required = false)
    private String position4;
    @Attribute(required = false)
    private String position5;
    @Attribute(required = false)
    private String position6;
    @Attribute(required = false)
    private String position7;
    @Attribute(required = false)
    private String position8;
    @Attribute(required = false)
    private String position9;
    @Attribute(required = false)
    private String posmethod;
    @Attribute(required = false)
    private String productid;
    /**
     * A boxed Integer, unlike batterystrength, so it stays null when unset and the attribute is
     * then left out.
     */
    @Attribute(required = false)
    private Integer signalquality;
    @Attribute(required = false)
    private String signalstrength;
    @Attribute(required = false)
    private String simid;
    @Attribute(required = false)
    private String text;
    @Attribute(required = false)
    private String time;

    public String getAlarmposition() {
        return this.alarmposition;
    }

    /**
     * Returns 0, not null, when no value was set.
     */
    public int getBatterystrength() {
        return this.batterystrength;
    }

    public String getCellid() {
        return this.cellid;
    }

    public String getContrycode() {
        return this.contrycode;
    }

    public String getDayte() {
        return this.dayte;
    }

    public String getFirmware() {
        return this.firmware;
    }

    public String getFlags() {
        return this.flags;
    }

    public String getId() {
        return this.id;
    }

    public String getLocation() {
        return this.location;
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public String getModel() {
        return this.model;
    }

    public String getNetworkmode() {
        return this.networkmode;
    }

    public String getOperator() {
        return this.operator;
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

    public String getPosition1() {
        return this.position1;
    }

    public String getPosition2() {
        return this.position2;
    }

    public String getPosition3() {
        return this.position3;
    }

    public String getPosition4() {
        return this.position4;
    }

    public String getPosition5() {
        return this.position5;
    }

    public String getPosition6() {
        return this.position6;
    }

    public String getPosition7() {
        return this.position7;
    }

    public String getPosition8() {
        return this.position8;
    }

    public String getPosition9() {
        return this.position9;
    }

    public String getPosmethod() {
        return this.posmethod;
    }

    public String getProductid() {
        return this.productid;
    }

    /**
     * May return null, unlike getBatterystrength.
     */
    public Integer getSignalquality() {
        return this.signalquality;
    }

    public String getSignalstrength() {
        return this.signalstrength;
    }

    public String getSimid() {
        return this.simid;
    }

    public String getText() {
        return this.text;
    }

    public String getTime() {
        return this.time;
    }

    public void setAlarmposition(String alarmposition) {
        this.alarmposition = alarmposition;
    }

    /**
     * Any int is accepted; no range is checked here.
     */
    public void setBatterystrength(int batterystrength) {
        this.batterystrength = batterystrength;
    }

    public void setCellid(String cellid) {
        this.cellid = cellid;
    }

    public void setContrycode(String contrycode) {
        this.contrycode = contrycode;
    }

    public void setDayte(String dayte) {
        this.dayte = dayte;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setNetworkmode(String networkmode) {
        this.networkmode = networkmode;
    }

    public void setOperator(String operator) {
        this.operator = operator;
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

    public void setPosition1(String position1) {
        this.position1 = position1;
    }

    public void setPosition2(String position2) {
        this.position2 = position2;
    }

    public void setPosition3(String position3) {
        this.position3 = position3;
    }

    public void setPosition4(String position4) {
        this.position4 = position4;
    }

    public void setPosition5(String position5) {
        this.position5 = position5;
    }

    public void setPosition6(String position6) {
        this.position6 = position6;
    }

    public void setPosition7(String position7) {
        this.position7 = position7;
    }

    public void setPosition8(String position8) {
        this.position8 = position8;
    }

    public void setPosition9(String position9) {
        this.position9 = position9;
    }

    public void setPosmethod(String posmethod) {
        this.posmethod = posmethod;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }

    /**
     * Passing null removes the attribute from the written XML.
     */
    public void setSignalquality(Integer signalquality) {
        this.signalquality = signalquality;
    }

    public void setSignalstrength(String signalstrength) {
        this.signalstrength = signalstrength;
    }

    public void setSimid(String simid) {
        this.simid = simid;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Fields print in one fixed order; a null string prints as null inside the quotes, for example
     * text='null', and an unset signalquality prints as null without quotes. pin is not printed.
     */
    public String toString() {
        return "AlarmRequest{id='" + this.id + '\'' + ", simid='" + IdUtils.encodeAndReverse(this.simid) + '\'' + ", phoneid='" + IdUtils.encodeAndReverse(this.phoneid) + '\'' + ", phonenumber='" + IdUtils.encodeAndReverse(this.phonenumber) + '\'' + ", productid='" + this.productid + '\'' + ", dayte='" + this.dayte + '\'' + ", time='" + this.time + '\'' + ", flags='" + this.flags + '\'' + ", text='" + this.text + '\'' + ", cellid='" + this.cellid + '\'' + ", signalstrength='" + this.signalstrength + '\'' + ", signalquality=" + this.signalquality + ", batterystrength=" + this.batterystrength + ", alarmposition='" + this.alarmposition + '\'' + ", position1='" + this.position1 + '\'' + ", position2='" + this.position2 + '\'' + ", position3='" + this.position3 + '\'' + ", position4='" + this.position4 + '\'' + ", position5='" + this.position5 + '\'' + ", position6='" + this.position6 + '\'' + ", position7='" + this.position7 + '\'' + ", position8='" + this.position8 + '\'' + ", position9='" + this.position9 + '\'' + ", location='" + this.location + '\'' + ", contrycode='" + this.contrycode + '\'' + ", operator='" + this.operator + '\'' + ", firmware='" + this.firmware + '\'' + ", manufacturer='" + this.manufacturer + '\'' + ", model='" + this.model + '\'' + ", networkmode='" + this.networkmode + '\'' + ", posmethod='" + this.posmethod + '\'' + '}';
    }
}

/*
 * Carries an alarm id and battery level as attributes of a T_Alarm_State_Req element for Simple
 * XML; alarmid is required, and the primitive batterystrength is written as 0 when never set.
 * toString prints both values unchanged.
 */
package com.obrazo.alarmnew.model.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "T_Alarm_State_Req", strict = false)
public class AlarmStateRequest {
    @Attribute
    private String alarmid;
    @Attribute(required = false)
    private int batterystrength;

    public String getAlarmid() {
        return this.alarmid;
    }

    public int getBatterystrength() {
        return this.batterystrength;
    }

    public void setAlarmid(String alarmid) {
        this.alarmid = alarmid;
    }

    public void setBatterystrength(int batterystrength) {
        this.batterystrength = batterystrength;
    }

    public String toString() {
        return "AlarmStateRequest{alarmid='" + this.alarmid + '\'' + ", batterystrength=" + this.batterystrength + '}';
    }
}

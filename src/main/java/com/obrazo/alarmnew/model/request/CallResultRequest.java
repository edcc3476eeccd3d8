/*
 * Holds the result of a call tied to an alarm, written by Simple XML as attributes of a
 * T_Call_Result_Req element: a required alarm id plus optional duration, outcome and telephone
 * number.
 */
package com.obrazo.alarmnew.model.request;

import app.device.IdUtils;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "T_Call_Result_Req", strict = false)
public class CallResultRequest {
    @Attribute
    private String alarmid;
    /**
     * duration and outcome are boxed Integers, so each stays null and is left out of the XML until
     * set; this class gives no unit or code meaning for them.
     */
    @Attribute(required = false)
    private Integer duration;
    @Attribute(required = false)
    private Integer outcome;
    @Attribute(required = false)
    private String telephonenumber;

    public String getAlarmid() {
        return this.alarmid;
    }

    public Integer getDuration() {
        return this.duration;
    }

    public Integer getOutcome() {
        return this.outcome;
    }

    public String getTelephonenumber() {
        return this.telephonenumber;
    }

    public void setAlarmid(String alarmid) {
        this.alarmid = alarmid;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setOutcome(Integer outcome) {
        this.outcome = outcome;
    }

    public void setTelephonenumber(String telephonenumber) {
        this.telephonenumber = telephonenumber;
    }

    /**
     * Only telephonenumber passes through IdUtils.encodeAndReverse; the other fields print as
     * stored, with unset ones shown as null.
     */
    public String toString() {
        return "CallResultRequest{alarmid='" + this.alarmid + '\'' + ", outcome=" + this.outcome + ", duration=" + this.duration + ", telephonenumber='" + IdUtils.encodeAndReverse(this.telephonenumber) + '\'' + '}';
    }
}

/*
 * Maps a T_Timer_Req_Res reply with an optional textmessage and an optional triggertime, the
 * latter read into a java.util.Date by Simple XML's date conversion.
 */
package com.obrazo.alarmnew.model.response;

import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "T_Timer_Req_Res")
public class TimerResponse
{
	@Attribute(required = false)
	private String textmessage;

	/**
	 * When the attribute is absent, triggertime stays null, so callers must check it before use.
	 */
	@Attribute(required = false)
	private Date triggertime;

	public TimerResponse()
	{
	}

	public String getTextmessage()
	{
		return textmessage;
	}

	public Date getTriggertime()
	{
		return triggertime;
	}

	public void setTextmessage(String textmessage)
	{
		this.textmessage = textmessage;
	}

	public void setTriggertime(Date triggertime)
	{
		this.triggertime = triggertime;
	}

	@Override
	public String toString()
	{
		return "TimerResponse{" +
				"triggertime=" + triggertime +
				", textmessage='" + textmessage + '\'' +
				'}';
	}
}

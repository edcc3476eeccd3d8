/*
 * Maps a T_Timer_Set element with the four identifying attributes shared with TimerRequest and
 * TimerClearRequest, plus textmessage and triggertime. All six are optional strings, so Simple XML
 * writes only the non-null ones. strict = false lets reading skip unknown content.
 */
package com.obrazo.alarmnew.model.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * TimerSetRequest. Set activity alarm timer for user.
 */
@Root(name = "T_Timer_Set", strict = false)
public class TimerSetRequest
{

	@Attribute(required = false)
	private String phoneid;

	@Attribute(required = false)
	private String phonenumber;

	@Attribute(required = false)
	private String pin;

	@Attribute(required = false)
	private String simid;

	@Attribute(required = false)
	private String textmessage;

	/**
	 * triggertime is kept as a String, so its text is sent exactly as set, with no date
	 * conversion. TimerResponse, by contrast, reads the attribute of the same name into a Date.
	 */
	@Attribute(required = false)
	private String triggertime;

	public String getPhoneid()
	{
		return phoneid;
	}

	public String getPhonenumber()
	{
		return phonenumber;
	}

	public String getPin()
	{
		return pin;
	}

	public String getSimid()
	{
		return simid;
	}

	public String getTextmessage()
	{
		return textmessage;
	}

	public String getTriggertime()
	{
		return triggertime;
	}

	public void setPhoneid(String phoneid)
	{
		this.phoneid = phoneid;
	}

	public void setPhonenumber(String phonenumber)
	{
		this.phonenumber = phonenumber;
	}

	public void setPin(String pin)
	{
		this.pin = pin;
	}

	public void setSimid(String simid)
	{
		this.simid = simid;
	}

	public void setTextmessage(String textmessage)
	{
		this.textmessage = textmessage;
	}

	public void setTriggertime(String triggertime)
	{
		this.triggertime = triggertime;
	}
}

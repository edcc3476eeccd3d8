/*
 * Maps a T_Timer_Req element with the same four optional attributes as TimerClearRequest: phoneid,
 * phonenumber, pin and simid. Only the root name differs between the two classes. Null fields are
 * left out of the written XML, and strict = false lets reading ignore undeclared attributes or
 * elements.
 */
package com.obrazo.alarmnew.model.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * TimerRequest. Fetch active timer if one exists for user.
 */
@Root(name = "T_Timer_Req", strict = false)
public class TimerRequest
{

	@Attribute(required = false)
	private String phoneid;

	@Attribute(required = false)
	private String phonenumber;

	@Attribute(required = false)
	private String pin;

	@Attribute(required = false)
	private String simid;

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
}

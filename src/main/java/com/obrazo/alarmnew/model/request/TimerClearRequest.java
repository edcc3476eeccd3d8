/*
 * Maps a T_Timer_Clear element whose phoneid, phonenumber, pin and simid attributes are the same
 * four that TimerRequest declares. Simple XML omits any that are null when writing, and strict =
 * false lets reading skip unknown content.
 */
package com.obrazo.alarmnew.model.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * TimerClearRequest. Tells the server to remove/clear any existing alarm timer.
 */
@Root(name = "T_Timer_Clear", strict = false)
public class TimerClearRequest
{

	/**
	 * Every attribute is optional, so an instance with no fields set still serializes, as a bare
	 * element.
	 */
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

/*
 * Maps a T_Timer_Set_Res reply with optional textmessage and triggertime strings. Unlike in
 * TimerResponse, triggertime is not converted to a Date here.
 */
package com.obrazo.alarmnew.model.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "T_Timer_Set_Res")
public class TimerSetResponse
{

	/**
	 * There are no setters, so these fields are filled only when Simple XML writes them directly
	 * as a reply is read.
	 */
	@Attribute(required = false)
	private String textmessage;


	@Attribute(required = false)
	private String triggertime;

	public TimerSetResponse()
	{
	}

	public String getTextmessage()
	{
		return textmessage;
	}

	public String getTriggertime()
	{
		return triggertime;
	}

	@Override
	public String toString()
	{
		return "TimerSetResponse{" +
				"triggertime='" + triggertime + '\'' +
				", textmessage='" + textmessage + '\'' +
				'}';
	}
}

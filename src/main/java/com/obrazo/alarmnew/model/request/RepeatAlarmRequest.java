package com.obrazo.alarmnew.model.request;

import org.simpleframework.xml.Root;

/**
 * Repeat alarm request bean for web service.
 */
@Root(name = "T_Repeat_Alarm", strict = false)
public class RepeatAlarmRequest extends AlarmRequest
{
	/**
	 * Declares no fields; only the root name T_Repeat_Alarm sets it apart from AlarmRequest.
	 */
	public RepeatAlarmRequest()
	{
	}
}

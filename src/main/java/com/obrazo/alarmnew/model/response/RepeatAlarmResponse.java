package com.obrazo.alarmnew.model.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Response bean for repeat alarm web service. Strict root with an optional result attribute:
 * "OK" is success.
 */
@Root(name = "T_Repeat_Alarm_Res")
public class RepeatAlarmResponse
{
	public RepeatAlarmResponse()
	{
	}

	@Attribute(required = false)
	private String result;

	public String getResult()
	{
		return result;
	}

	public void setResult(String result)
	{
		this.result = result;
	}

	@Override
	public String toString()
	{
		return "RepeatAlarmResponse{" +
				"result='" + result + '\'' +
				'}';
	}
}

package com.obrazo.alarmnew.model.response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Response bean for alarm state web service. The call, autoanswer, hold and nocall elements come
 * from AlarmResponse.
 */
@Root(name = "T_Alarm_State_Res")
public class AlarmStateResponse extends AlarmResponse
{
	public AlarmStateResponse()
	{
	}

	/**
	 * "NOT ACTIVE" (with a space) means the server has ended the alarm. Null when absent.
	 */
	@Element(name = "state", required = false)
	private String state;

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	@Override
	public String toString()
	{
		return "AlarmStateResponse{" +
				"state='" + state + '\'' +
				", " + super.toString() + '}';
	}
}

package com.obrazo.alarmnew.model.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Response bean for position update web service. Strict root with an optional result attribute:
 * "OK" is success; "NOT_ACTIVE" means the server has ended the alarm.
 */
@Root(name = "T_Position_Update_Res")
public class PositionUpdateResponse
{
	public PositionUpdateResponse()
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
		return "PositionUpdateResponse{" +
				"result='" + result + '\'' +
				'}';
	}
}

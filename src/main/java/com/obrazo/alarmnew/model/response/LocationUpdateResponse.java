package com.obrazo.alarmnew.model.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Response bean for location update web service. Strict root with an optional result attribute:
 * "OK" is success.
 */
@Root(name = "T_Location_Update_Res")
public class LocationUpdateResponse
{
	public LocationUpdateResponse()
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
		return "LocationUpdateResponse{" +
				"result='" + result + '\'' +
				'}';
	}
}

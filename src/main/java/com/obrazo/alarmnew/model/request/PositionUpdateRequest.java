/*
 * Maps a T_Position_Update XML element whose alarmid, position and posmethod are carried as
 * attributes, for Simple XML to write or read. strict = false lets reading skip any attributes or
 * elements the class does not declare.
 */
package com.obrazo.alarmnew.model.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Position update request bean for web service.
 */
@Root(name = "T_Position_Update", strict = false)
public class PositionUpdateRequest
{
	public PositionUpdateRequest()
	{
	}

	/**
	 * alarmid and position are required, so a null value makes Simple XML reject the object.
	 * posmethod may stay null and is then left out of the written element.
	 */
	@Attribute
	private String alarmid;

	@Attribute
	private String position;

	@Attribute(required = false)
	private String posmethod;

	public String getAlarmid()
	{
		return alarmid;
	}

	public String getPosition()
	{
		return position;
	}

	public String getPosmethod()
	{
		return posmethod;
	}

	public void setAlarmid(String alarmid)
	{
		this.alarmid = alarmid;
	}

	public void setPosition(String position)
	{
		this.position = position;
	}

	public void setPosmethod(String posmethod)
	{
		this.posmethod = posmethod;
	}

	@Override
	public String toString()
	{
		return "PositionUpdateRequest{" +
				"alarmid='" + alarmid + '\'' +
				", position='" + position + '\'' +
				", posmethod='" + posmethod + '\'' +
				'}';
	}
}

/*
 * Maps a T_Register_Client element with five string attributes, for Simple XML to write or read.
 * strict = false lets reading ignore undeclared content. The fields are package-private and are
 * also reachable through plain getters and setters.
 */
package com.obrazo.alarmnew.model.request;

import app.device.IdUtils;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "T_Register_Client", strict = false)
public class RegisterClientRequest
{

	public RegisterClientRequest()
	{
	}

	/**
	 * simid, phoneid and productid are required, so each must be set before serialization. version
	 * and devicetoken may stay null and are then left out.
	 */
	@Attribute()
	String simid;

	@Attribute()
	String phoneid;

	@Attribute()
	String productid;

	@Attribute(required = false)
	String version;

	@Attribute(required = false)
	String devicetoken;

	public String getDevicetoken()
	{
		return devicetoken;
	}

	public String getPhoneid()
	{
		return phoneid;
	}

	public String getProductid()
	{
		return productid;
	}

	public String getSimid()
	{
		return simid;
	}

	public String getVersion()
	{
		return version;
	}

	public void setDevicetoken(String devicetoken)
	{
		this.devicetoken = devicetoken;
	}

	public void setPhoneid(String phoneid)
	{
		this.phoneid = phoneid;
	}

	public void setProductid(String productid)
	{
		this.productid = productid;
	}

	public void setSimid(String simid)
	{
		this.simid = simid;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	@Override
	public String toString()
	{
		// simid and phoneid pass through IdUtils.encodeAndReverse before they appear in the text.
		// productid, version and devicetoken are printed as stored.
		return "RegisterClientRequest{" +
				"simid='" + IdUtils.encodeAndReverse(simid) + "'" +
				", phoneid='" + IdUtils.encodeAndReverse(phoneid) + "'" +
				", productid='" + productid + "'" +
				", version='" + version + "'" +
				", devicetoken='" + devicetoken + "'" +
				'}';
	}
}

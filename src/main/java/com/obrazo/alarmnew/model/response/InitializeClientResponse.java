/*
 * Maps a T_Initialize_Client_Res reply made of ten optional string attributes, which Simple XML
 * sets directly on the package-private fields when reading. Six of them, result, pin, phoneno,
 * servertime, ovls and respenabled, share their names with RegisterClientResponse, while server,
 * server2, resource and secure occur only here. No value is parsed or checked in this class, so
 * any conversion, for example of servertime or secure, happens in the code that reads the getters.
 */
package com.obrazo.alarmnew.model.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "T_Initialize_Client_Res")
public class InitializeClientResponse
{
	public InitializeClientResponse()
	{

	}

	/**
	 * Each attribute that is absent from the reply leaves its field null.
	 */
	@Attribute(required = false)
	String result;

	@Attribute(required = false)
	String server;

	@Attribute(required = false)
	String server2;

	@Attribute(required = false)
	String resource;

	@Attribute(required = false)
	String secure;

	@Attribute(required = false)
	String pin;

	@Attribute(required = false)
	String phoneno;

	@Attribute(required = false)
	String servertime;

	@Attribute(required = false)
	String ovls;

	@Attribute(required = false)
	String respenabled;

	public String getOvls()
	{
		return ovls;
	}

	public String getPhoneno()
	{
		return phoneno;
	}

	public String getPin()
	{
		return pin;
	}

	public String getResource()
	{
		return resource;
	}

	public String getRespenabled()
	{
		return respenabled;
	}

	public String getResult()
	{
		return result;
	}

	public String getSecure()
	{
		return secure;
	}

	public String getServer()
	{
		return server;
	}

	public String getServer2()
	{
		return server2;
	}

	public String getServertime()
	{
		return servertime;
	}

	public void setOvls(String ovls)
	{
		this.ovls = ovls;
	}

	public void setPhoneno(String phoneno)
	{
		this.phoneno = phoneno;
	}

	public void setPin(String pin)
	{
		this.pin = pin;
	}

	public void setResource(String resource)
	{
		this.resource = resource;
	}

	public void setRespenabled(String respenabled)
	{
		this.respenabled = respenabled;
	}

	public void setResult(String result)
	{
		this.result = result;
	}

	public void setSecure(String secure)
	{
		this.secure = secure;
	}

	public void setServer(String server)
	{
		this.server = server;
	}

	public void setServer2(String server2)
	{
		this.server2 = server2;
	}

	public void setServertime(String servertime)
	{
		this.servertime = servertime;
	}


	@Override
	public String toString()
	{
		// Lists all ten fields in declaration order, each in single quotes. A null field prints as
		// the text null.
		return "InitializeClientResponse{" +
				"result='" + result + '\'' +
				", server='" + server + '\'' +
				", server2='" + server2 + '\'' +
				", resource='" + resource + '\'' +
				", secure='" + secure + '\'' +
				", pin='" + pin + '\'' +
				", phoneno='" + phoneno + '\'' +
				", servertime='" + servertime + '\'' +
				", ovls='" + ovls + '\'' +
				", respenabled='" + respenabled + '\'' +
				'}';
	}
}

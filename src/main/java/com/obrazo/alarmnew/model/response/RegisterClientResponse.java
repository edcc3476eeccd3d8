/*
 * Maps a T_Register_Client_Res reply with seven optional string attributes, which Simple XML sets
 * on private fields when the reply is read and which are exposed through plain accessors. It
 * shares result, pin, phoneno, servertime, ovls and respenabled with InitializeClientResponse and
 * adds confirmsms. No toString is declared, so logging an instance shows only the default Object
 * text.
 */
package com.obrazo.alarmnew.model.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "T_Register_Client_Res")
public class RegisterClientResponse
{
	public RegisterClientResponse()
	{

	}

	/**
	 * Any attribute missing from the reply leaves its field null, since no defaults are applied.
	 */
	@Attribute(required = false)
	private String confirmsms;

	@Attribute(required = false)
	private String ovls;

	@Attribute(required = false)
	private String phoneno;

	@Attribute(required = false)
	private String pin;

	@Attribute(required = false)
	private String respenabled;

	@Attribute(required = false)
	private String result;

	@Attribute(required = false)
	private String servertime;

	public String getConfirmsms()
	{
		return confirmsms;
	}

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

	public String getRespenabled()
	{
		return respenabled;
	}

	public String getResult()
	{
		return result;
	}

	public String getServertime()
	{
		return servertime;
	}

	public void setConfirmsms(String confirmsms)
	{
		this.confirmsms = confirmsms;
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

	public void setRespenabled(String respenabled)
	{
		this.respenabled = respenabled;
	}

	public void setResult(String result)
	{
		this.result = result;
	}

	public void setServertime(String servertime)
	{
		this.servertime = servertime;
	}

}

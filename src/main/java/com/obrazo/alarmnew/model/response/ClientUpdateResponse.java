/*
 * Maps a T_Client_Update_Res reply with three optional attributes, which Simple XML reads into
 * package-private fields that have matching accessors.
 */
package com.obrazo.alarmnew.model.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "T_Client_Update_Res")
public class ClientUpdateResponse
{
	public ClientUpdateResponse()
	{
	}

	/**
	 * newsettings and nextupdate are primitives, so a missing attribute yields false and 0 rather
	 * than null. Callers cannot tell an absent nextupdate from an explicit 0.
	 */
	@Attribute(required = false)
	boolean newsettings;

	@Attribute(required = false)
	int nextupdate;

	@Attribute(required = false)
	String respenabled;

	public int getNextupdate()
	{
		return nextupdate;
	}

	public String getRespenabled()
	{
		return respenabled;
	}

	public boolean isNewsettings()
	{
		return newsettings;
	}

	public void setNewsettings(boolean newsettings)
	{
		this.newsettings = newsettings;
	}

	public void setNextupdate(int nextupdate)
	{
		this.nextupdate = nextupdate;
	}

	public void setRespenabled(String respenabled)
	{
		this.respenabled = respenabled;
	}

	@Override
	public String toString()
	{
		return "ClientUpdateResponse{" +
				"newsettings=" + newsettings +
				", nextupdate=" + nextupdate +
				", respenabled='" + respenabled + '\'' +
				'}';
	}
}

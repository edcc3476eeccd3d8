/*
 * Maps a T_Response reply whose values arrive as child elements rather than attributes.
 * CallResultResponse extends it under a different root name and reuses these four fields and their
 * accessors.
 */
package com.obrazo.alarmnew.model.response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Base response bean for web service.
 */
@Root(name = "T_Response")
public class AlarmResponse
{
	public AlarmResponse()
	{
	}

	@Element(name = "call", required = false)
	private String call;

	/**
	 * autoanswer and hold are Integer, so a missing element leaves them null, which stays distinct
	 * from an explicit 0.
	 */
	@Element(name = "autoanswer", required = false)
	private Integer autoanswer;

	@Element(name = "hold", required = false)
	private Integer hold;

	/**
	 * nocall is a primitive initialised to false, so an absent element reads as false.
	 */
	@Element(name = "nocall", required = false)
	private boolean nocall = false;

	public Integer getAutoanswer()
	{
		return autoanswer;
	}

	public String getCall()
	{
		return call;
	}

	public Integer getHold()
	{
		return hold;
	}

	public boolean isNocall()
	{
		return nocall;
	}

	public void setAutoanswer(Integer autoanswer)
	{
		this.autoanswer = autoanswer;
	}

	public void setCall(String call)
	{
		this.call = call;
	}

	public void setHold(Integer hold)
	{
		this.hold = hold;
	}

	public void setNocall(boolean nocall)
	{
		this.nocall = nocall;
	}

	@Override
	public String toString()
	{
		return "AlarmResponse{" +
				"call='" + call + '\'' +
				", autoanswer=" + autoanswer +
				", hold=" + hold +
				", nocall=" + nocall +
				'}';
	}

}

package com.obrazo.alarmnew.model.response;

import org.simpleframework.xml.Root;

/**
 * Response bean for call result web service.
 */
@Root(name = "T_Call_Result_Res")
public class CallResultResponse extends AlarmResponse
{
	/**
	 * Declares no fields; the call, autoanswer, hold and nocall elements come from AlarmResponse.
	 */
	public CallResultResponse()
	{
	}

	@Override
	public String toString()
	{
		return "CallResultResponse{" + super.toString() + '}';
	}
}
